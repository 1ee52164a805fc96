package com.b.a.f;

import com.b.a.d_2;
import com.b.a.e_2;
import com.b.a.f.a.j_2;
import com.b.a.f_2;
import com.b.a.i_2;
import com.b.a.k_2;
import com.b.a.m_2;
import com.b.a.n_2;
import com.b.a.o;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class b_2 implements k_2 {

  /**
   * A missing point yields Integer.MAX_VALUE, so Math.min in the caller ignores that pair.
   */
  private static int 始(o point1, o point2) {
    if (point1 == null || point2 == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(point1.驶() - point2.驶());
  }

  /**
   * Takes the smallest of four point-pair distances. The pairs 6/2 and 7/3 are scaled by 17/18
   * using integer math, multiplied first: 36 becomes 34.
   */
  private static int 始(o[] points) {
    return Math.min(Math.min(始(points[0], points[4]), 始(points[6], points[2]) * 17 / 18),
        Math.min(始(points[1], points[5]), 始(points[7], points[3]) * 17 / 18));
  }

  /**
   * A missing point yields 0, so Math.max in the caller ignores that pair.
   */
  private static int 驶(o point1, o point2) {
    if (point1 == null || point2 == null) {
      return 0;
    }
    return (int) Math.abs(point1.驶() - point2.驶());
  }

  /**
   * Takes the largest of the same four pairs, with the same 17/18 scaling.
   */
  private static int 驶(o[] points) {
    return Math.max(Math.max(驶(points[0], points[4]), 驶(points[6], points[2]) * 17 / 18),
        Math.max(驶(points[1], points[5]), 驶(points[7], points[3]) * 17 / 18));
  }

  private static m_2[] 驶(com.b.a.c_2 image, Map<e_2, ?> hints, boolean multiple) throws d_2, f_2, i_2 {
    List<m_2> results = new ArrayList<>();
    com.b.a.f.b.b_2 detectorResult = com.b.a.f.b.a_2.驶(image, hints, multiple);
    for (o[] points : detectorResult.始()) {
      com.b.a.b.e_2 decoderResult = j_2.驶(detectorResult.驶(), points[4], points[5], points[6], points[7], 始(points), 驶(points));
      m_2 result = new m_2(decoderResult.始(), decoderResult.驶(), points, com.b.a.a_2.PDF_417);
      result.驶(n_2.ERROR_CORRECTION_LEVEL, decoderResult.示());
      c_2 metadata = (c_2) decoderResult.士();
      if (metadata != null) {
        result.驶(n_2.PDF417_EXTRA_METADATA, metadata);
      }
      results.add(result);
    }
    return results.toArray(new m_2[results.size()]);
  }

  @Override
  public void 驶() {
  }

  @Override
  public m_2 驶(com.b.a.c_2 image, Map<e_2, ?> hints) throws d_2, f_2, i_2 {
    m_2[] results = 驶(image, hints, false);
    // Only the first symbol is returned; with multiple set to false, at most that one is expected.
    if (results == null || results.length == 0 || results[0] == null) {
      throw i_2.驶();
    }
    return results[0];
  }
}
