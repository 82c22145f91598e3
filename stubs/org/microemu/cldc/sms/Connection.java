/*
 * Stand-in for the phone's SMS layer, which MicroEmulator doesn't have: the emulator's Connector
 * loads it for sms://<number>. It refuses an address that is not a phone number (digits, an
 * optional leading +) and writes each sent message with its number to the console.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name.startsWith("sms://") ? name.substring(6) : name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text = "";

            public String getAddress() {
                return address;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }
        };
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress();
        if (!number.matches("\\+?[0-9]+")) {
            throw new IOException("not a phone number: " + number);
        }
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }
}
