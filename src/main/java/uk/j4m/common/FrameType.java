/*
 * Defines the one-byte codes, 1 through 13, that name each kind of tunnel frame. The private
 * constructor keeps the class a holder of constants that is never instantiated.
 */
package uk.j4m.common;

public final class FrameType {
    public static final byte REGISTER = 1;
    public static final byte REGISTERED = 2;
    public static final byte OPEN = 3;
    public static final byte DATA = 4;
    public static final byte CLOSE = 5;
    public static final byte ERROR = 6;
    public static final byte PING = 7;
    public static final byte PONG = 8;
    public static final byte CLIENT_HELLO = 9;
    public static final byte INVITE_SEND = 10;
    public static final byte INVITE_DELIVER = 11;
    public static final byte INVITE_RESULT = 12;
    public static final byte INVITE_STATUS = 13;

    private FrameType() {
    }
}
