package io.github.beltano.masthead.qr;

import io.nayuki.qrcodegen.QrCode;

/**
 * Text to a 128x128 boolean matrix, quiet zone included.
 */
public final class QrBitmap {

    public static final int SIZE = 128;
    public static final int MIN_QUIET = 2;

    private QrBitmap() {}

    /**
     * Render {@code text} as a SIZExSIZE bitmap, quiet zone included.
     *
     * @throws IllegalArgumentException when the code does not fit at one pixel per module
     */
    public static boolean[] render(String text) {
        QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        int modules = qr.size;
        // the largest integral magnification with at least MIN_QUIET modules of margin around it
        int magnification = SIZE / (modules + 2 * MIN_QUIET);
        if (magnification < 1) {
            throw new IllegalArgumentException("URL too long for a " + SIZE + "px QR code (" + modules + " modules)");
        }
        // 29 modules at 3 give 87 pixels and offset 20. The odd leftover pixel goes to the right
        // and bottom margins, which are 21.
        int offset = (SIZE - modules * magnification) / 2;
        boolean[] image = new boolean[SIZE * SIZE];
        for (int my = 0; my < modules; my++) {
            for (int mx = 0; mx < modules; mx++) {
                // Light modules stay false, the array default; true marks a dark pixel.
                if (!qr.getModule(mx, my)) {
                    continue;
                }
                for (int dy = 0; dy < magnification; dy++) {
                    // Row-major: index is y * SIZE + x, with mx along x.
                    int row = (offset + my * magnification + dy) * SIZE + offset + mx * magnification;
                    for (int dx = 0; dx < magnification; dx++) {
                        image[row + dx] = true;
                    }
                }
            }
        }
        return image;
    }
}
