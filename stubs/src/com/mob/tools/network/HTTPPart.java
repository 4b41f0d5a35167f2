// Stand-in for ShareSDK/MobSDK's HTTPPart (not the vendor's code): the body of a raw POST.
package com.mob.tools.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HTTPPart {
    private final byte[] body;

    public HTTPPart(byte[] body) {
        this.body = body;
    }

    public InputStream toInputStream() {
        return new ByteArrayInputStream(body);
    }

    public long length() {
        return body.length;
    }
}
