/*
 * Reads a QR code from a binary bitmap and wraps the decoded text in a Result. With the
 * PURE_BARCODE hint, the image is taken to hold only an unrotated symbol: extractPureBits finds
 * the black bounding box, estimates the module size from the top-left finder pattern and samples
 * one bit per module. Without the hint, the QR detector locates and samples the symbol. Either
 * grid goes to the shared Decoder, whose result supplies the text, raw bytes and optional
 * metadata. reset has no state to clear.
 */
package com.b.a.g;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

public class QRCodeReader implements Reader {
    /**
     * A shared empty array for pure-barcode results, which have no located points.
     */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    /**
     * One decoder instance serves every decode call on this reader.
     */
    private final Decoder decoder = new Decoder();

    @Override
    public void reset() {

    }

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    // Walks the diagonal from the top-left corner up to the fifth colour change to estimate the module size
    private static float moduleSize(int[] leftTopBlack, BitMatrix blackMatrix) throws NotFoundException {
        int height = blackMatrix.getHeight();
        int width = blackMatrix.getWidth();
        int startX = leftTopBlack[0];
        int startY = leftTopBlack[1];
        int switchCount = 0;
        boolean inBlack = true;

        // Each step moves one pixel down and one pixel right. A QR finder pattern runs black,
        // white, black, white, black in the proportions 1:1:3:1:1, so the fifth change lands just
        // past the pattern, seven modules from the start.
        while (startX < width && startY < height) {
            if (inBlack != blackMatrix.get(startX, startY)) {
                switchCount++;
                if (switchCount == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            startX++;
            startY++;
        }
        // Reaching the image edge before the fifth change means no complete finder pattern lay on
        // the diagonal.
        if (startX == width || startY == height) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Example: a fifth change found 28 pixels along the diagonal gives 28 / 7 = 4 pixels per
        // module.
        return (startX - leftTopBlack[0]) / 7.0f;
    }

    private static BitMatrix extractPureBits(BitMatrix blackMatrix) throws NotFoundException {
        // These are the corners of the black bounding box; null from either corner means the
        // matrix has no black pixel.
        int[] leftTopBlack = blackMatrix.getTopLeftOnBit();
        int[] rightBottomBlack = blackMatrix.getBottomRightOnBit();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        float moduleSize = moduleSize(leftTopBlack, blackMatrix);
        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        if (left >= right || top >= bottom) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The symbol is square, so the width follows the height
        if (bottom - top != right - left) {
            // Example: with top 10, bottom 93, left 10 and right 95, right becomes 93.
            right = (bottom - top) + left;
            if (right >= blackMatrix.getWidth()) {
                throw NotFoundException.getNotFoundInstance();
            }
        }
        // Divides the inclusive pixel spans by the module size: a box from 10 to 93 at 4 pixels
        // per module gives round(84 / 4) = 21 modules.
        int width = Math.round((right - left + 1) / moduleSize);
        int height = Math.round((bottom - top + 1) / moduleSize);
        if (width <= 0 || height <= 0) {
            throw NotFoundException.getNotFoundInstance();
        } else if (height != width) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            // Sample at the centre of each module
            int halfModule = (int) (moduleSize / 2.0f);
            top += halfModule;
            left += halfModule;
            // Checks that the last sample column stays inside the box. With left 12 after the
            // half-module shift, 21 modules of size 4 and right 93, (20 * 4) + 12 - 93 = -1, so
            // nothing moves. A positive overshoot of up to half a module pulls the grid left;
            // anything larger is rejected.
            int overshoot = (int) ((width - 1) * moduleSize) + left - right;
            if (overshoot > 0) {
                if (overshoot > halfModule) {
                    throw NotFoundException.getNotFoundInstance();
                }
                left -= overshoot;
            }
            // Applies the same check to the bottom row, pulling the grid up or rejecting it.
            overshoot = (int) ((height - 1) * moduleSize) + top - bottom;

            if (overshoot > 0) {
                if (overshoot > halfModule) {
                    throw NotFoundException.getNotFoundInstance();
                }
                top -= overshoot;
            }
            BitMatrix bitMatrix = new BitMatrix(width, height);
            for (int y = 0; y < height; y++) {
                // Sample positions are truncated to whole pixels, so module y is read at row top +
                // (int)(y * moduleSize), and columns are read the same way.
                int rowY = top + ((int) (y * moduleSize));
                for (int x = 0; x < width; x++) {
                    if (blackMatrix.get(left + ((int) (x * moduleSize)), rowY)) {
                        bitMatrix.set(x, y);
                    }
                }
            }
            return bitMatrix;
        }
    }

    @Override
    public final Result decode(BinaryBitmap binaryImage, Map<DecodeHintType, ?> map) throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key counts; its value is never read. The map is null when the
        // one-argument decode is used.
        if (map != null && map.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix pureBits = extractPureBits(binaryImage.getBlackMatrix());
            decoderResult = this.decoder.decode(pureBits, map);
            points = NO_POINTS;
        } else {
            DetectorResult detect = new Detector(binaryImage.getBlackMatrix()).detect(map);
            decoderResult = this.decoder.decode(detect.getBits(), map);
            points = detect.getPoints();
        }
        // When the metadata is a QRCodeDecoderMetaData, it receives the points before the result is
        // built.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
        }
        Result scanResult = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        // The byte segments are attached only when the decoder produced them.
        List byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            scanResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            scanResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // Sequence number and parity are stored only when the decoder reports structured append.
        if (decoderResult.hasStructuredAppend()) {
            scanResult.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, Integer.valueOf(decoderResult.getStructuredAppendSequenceNumber()));
            scanResult.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, Integer.valueOf(decoderResult.getStructuredAppendParity()));
        }
        return scanResult;
    }
}
