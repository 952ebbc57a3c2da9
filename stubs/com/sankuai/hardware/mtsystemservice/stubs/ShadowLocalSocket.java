package com.sankuai.hardware.mtsystemservice.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Robolectric shadow of android.net.LocalSocket, which can't connect under Robolectric. A
 * connection to "pos_boot" reaches PosBootStandIn.running: each byte written is a command, and its
 * answer is what the socket then reads. Any other name, or no running stand-in, is refused.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private PosBootStandIn service;
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private int readPosition;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The address namespace is ignored.
        if (!"pos_boot".equals(endpoint.getName()) || PosBootStandIn.running == null) {
            throw new IOException("connection refused: " + endpoint.getName());
        }
        service = PosBootStandIn.running;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int command) {
                replies.write(service.handle(command));
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] bytes = replies.toByteArray();
                return readPosition < bytes.length ? bytes[readPosition++] & 0xff : -1;
            }
        };
    }

    /**
     * Does nothing, unlike LocalSocket, whose streams stop working once closed.
     */
    @Implementation
    protected void close() {
    }
}
