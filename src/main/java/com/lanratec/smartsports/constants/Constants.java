/*
 * Integer codes for the play start, pause and stop states.
 */
package com.lanratec.smartsports.constants;

public class Constants {
    public static int PLAY_START = 0x0001;
    public static int PlAY_PAUSE = 0x0002;
    public static int PLAY_STOP = 0x0003;
}
