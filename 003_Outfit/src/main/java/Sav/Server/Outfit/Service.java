/*
 * Single-method contract through which a handler works on an HPage.
 */
package Sav.Server.Outfit;

import java.io.IOException;

public interface Service {
public void call(HPage page) throws IOException;
}
