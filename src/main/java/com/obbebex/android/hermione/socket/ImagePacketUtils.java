/*
 * Class with no fields or methods.
 */
package com.obbebex.android.hermione.socket;

public class ImagePacketUtils {
}
