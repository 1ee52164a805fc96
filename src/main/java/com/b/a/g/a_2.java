package com.b.a.g;

import com.b.a.b.b_2;
import com.b.a.b.g_2;
import com.b.a.c_2;
import com.b.a.f_2;
import com.b.a.g.a.e_2;
import com.b.a.i_2;
import com.b.a.k_2;
import com.b.a.m_2;
import com.b.a.n_2;
import com.b.a.o;

import java.util.List;
import java.util.Map;

public class a_2 implements k_2 {
    private static final o[] 驶 = new o[0];
    private final e_2 始 = new e_2();

    @Override
    public void 驶() {

    }

    // Walks the diagonal from the top-left corner up to the fifth colour change to estimate the module size
    private static float 驶(int[] leftTopBlack, b_2 blackMatrix) throws i_2 {
        // Reaching either edge before the fifth change means no usable module size, and the method
        // throws below.
        int height = blackMatrix.藛();
        int width = blackMatrix.士();
        int startX = leftTopBlack[0];
        int startY = leftTopBlack[1];
        int switchCount = 0;
        boolean inBlack = true;

        while (startX < width && startY < height) {
            if (inBlack != blackMatrix.驶(startX, startY)) {
                switchCount++;
                if (switchCount == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            startX++;
            startY++;
        }
        if (startX == width || startY == height) {
            throw i_2.驶();
        }
        // Five changes span seven modules along the diagonal. For example, 21 pixels walked gives
        // a module size of 3.0.
        return (startX - leftTopBlack[0]) / 7.0f;
    }

    private static b_2 驶(b_2 blackMatrix) throws i_2 {
        int[] leftTopBlack = blackMatrix.式();
        int[] rightBottomBlack = blackMatrix.示();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw i_2.驶();
        }
        float moduleSize = 驶(leftTopBlack, blackMatrix);
        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        // An empty or degenerate bounding box is rejected before any division by the module size.
        if (left >= right || top >= bottom) {
            throw i_2.驶();
        }
        // The symbol is square, so the width follows the height
        if (bottom - top != right - left) {
            right = (bottom - top) + left;
        }
        // Rounds the pixel span to a module count. For example, 63 pixels at a size of 3.0 gives
        // 21 modules.
        int width = Math.round((right - left + 1) / moduleSize);
        int height = Math.round((bottom - top + 1) / moduleSize);
        if (width <= 0 || height <= 0) {
            throw i_2.驶();
        } else if (height != width) {
            throw i_2.驶();
        } else {
            // Sample at the centre of each module
            int halfModule = (int) (moduleSize / 2.0f);
            top += halfModule;
            left += halfModule;
            // This is how far the last sample would land past the right edge. Up to half a module
            // is absorbed by shifting the start left; anything more is rejected.
            int overshoot = (int) ((width - 1) * moduleSize) + left - right;
            if (overshoot > 0) {
                if (overshoot > halfModule) {
                    throw i_2.驶();
                }
                left -= overshoot;
            }
            overshoot = (int) ((height - 1) * moduleSize) + top - bottom;

            if (overshoot > 0) {
                if (overshoot > halfModule) {
                    throw i_2.驶();
                }
                top -= overshoot;
            }
            b_2 bitMatrix = new b_2(width, height);
            for (int y = 0; y < height; y++) {
                // The offset is truncated per module rather than accumulated, so rounding error
                // does not build up across the row.
                int rowY = top + ((int) (y * moduleSize));
                for (int x = 0; x < width; x++) {
                    if (blackMatrix.驶(left + ((int) (x * moduleSize)), rowY)) {
                        bitMatrix.始(x, y);
                    }
                }
            }
            return bitMatrix;
        }
    }

    @Override
    public final m_2 驶(c_2 binaryImage, Map<com.b.a.e_2, ?> map) throws f_2, i_2 {
        com.b.a.b.e_2 decoderResult;
        o[] points;
        // Only the presence of the PURE_BARCODE key matters; its value is never read.
        if (map != null && map.containsKey(com.b.a.e_2.PURE_BARCODE)) {
            b_2 pureBits = 驶(binaryImage.示());
            decoderResult = this.始.驶(pureBits, map);
            // A pure image has no detected corners, so the result carries the shared empty array.
            points = 驶;
        } else {
            g_2 detect = new com.b.a.g.b.c_2(binaryImage.示()).驶(map);
            decoderResult = this.始.驶(detect.示(), map);
            points = detect.士();
        }
        // When the metadata is a com.b.a.g.a.i_2, it receives the points before the result is
        // built.
        if (decoderResult.士() instanceof com.b.a.g.a.i_2) {
            ((com.b.a.g.a.i_2) decoderResult.士()).驶(points);
        }
        m_2 scanResult = new m_2(decoderResult.始(), decoderResult.驶(), points, com.b.a.a_2.QR_CODE);
        List byteSegments = decoderResult.式();
        if (byteSegments != null) {
            scanResult.驶(n_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.示();
        if (ecLevel != null) {
            scanResult.驶(n_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // Both structured-append fields are set together, and only when the decoder flags them.
        if (decoderResult.藛()) {
            scanResult.驶(n_2.STRUCTURED_APPEND_SEQUENCE, Integer.valueOf(decoderResult.藟()));
            scanResult.驶(n_2.STRUCTURED_APPEND_PARITY, Integer.valueOf(decoderResult.藞()));
        }
        return scanResult;
    }
}
