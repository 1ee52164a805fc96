/*
 * Decodes PDF417 symbols from a binary bitmap. The detector finds each symbol and returns eight
 * points for it. From those points the reader works out a minimum and maximum codeword width in
 * pixels. Each point set, with those widths and the detector's bit matrix, goes to the scanning
 * decoder. Every decoded symbol becomes a Result that carries its points, its error-correction
 * level and any PDF417 metadata, and the single-result entry point returns the first of them.
 */
package com.b.a.f;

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
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PDF417Reader implements Reader {

  /**
   * Gives the pixel distance along x between two points; a missing point yields Integer.MAX_VALUE
   * instead of a width.
   */
  private static int getMinWidth(ResultPoint point1, ResultPoint point2) {
    if (point1 == null || point2 == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(point1.getX() - point2.getX());
  }

  private static int getMinCodewordWidth(ResultPoint[] points) {
    // Takes the smallest of four horizontal spans. The spans between points 6 and 2 and between
    // points 7 and 3 are first scaled by 17/18 in integer arithmetic, so a span of 36 counts as
    // 34.
    return Math.min(Math.min(getMinWidth(points[0], points[4]), getMinWidth(points[6], points[2]) * 17 / 18),
        Math.min(getMinWidth(points[1], points[5]), getMinWidth(points[7], points[3]) * 17 / 18));
  }

  /**
   * Measures the same span as getMinWidth, but a missing point gives 0, so it cannot raise the
   * maximum.
   */
  private static int getMaxWidth(ResultPoint point1, ResultPoint point2) {
    if (point1 == null || point2 == null) {
      return 0;
    }
    return (int) Math.abs(point1.getX() - point2.getX());
  }

  private static int getMaxCodewordWidth(ResultPoint[] points) {
    return Math.max(Math.max(getMaxWidth(points[0], points[4]), getMaxWidth(points[6], points[2]) * 17 / 18),
        Math.max(getMaxWidth(points[1], points[5]), getMaxWidth(points[7], points[3]) * 17 / 18));
  }

  private static Result[] decode(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws ChecksumException, FormatException, NotFoundException {
    List<Result> results = new ArrayList<>();
    // The flag asks the detector for several symbols; the public decode methods pass false.
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
    for (ResultPoint[] points : detectorResult.getPoints()) {
      // Only points 4 to 7 go to the scanning decoder as the symbol's bounds, while all eight feed
      // the width estimates.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], getMinCodewordWidth(points), getMaxCodewordWidth(points));
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      // getOther is expected to hold either PDF417ResultMetadata or null; the extra metadata is
      // stored only when it is present.
      PDF417ResultMetadata metadata = (PDF417ResultMetadata) decoderResult.getOther();
      if (metadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, metadata);
      }
      results.add(result);
    }
    return results.toArray(new Result[results.size()]);
  }

  @Override
  public void reset() {
  }

  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException, NotFoundException {
    Result[] results = decode(image, hints, false);
    // If the detector found no symbol, the empty result array becomes a NotFoundException here
    // instead of a null return.
    if (results == null || results.length == 0 || results[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return results[0];
  }
}
