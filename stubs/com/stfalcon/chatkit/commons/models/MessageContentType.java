// Stand-in for ChatKit's MessageContentType (not served by any registry): marks messages with extra content.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends MessageContentType {
        String getImageUrl();
    }
}
