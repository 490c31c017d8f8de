// Stand-in for FFmpegAndroid's FFmpegNotSupportedException (never thrown: a missing ffmpeg is reported by onFailure).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
