/*
 * Records path operations in three parallel growable arrays (one op code, one x and one y per
 * entry) and replays them into java.awt.geom shapes. The builder methods only append. A curve
 * takes three entries: the first carries the curve's op code and the next two its remaining
 * points, so both replay methods read i + 1 and i + 2 and then skip two entries. toPaths splits
 * the recording into one GeneralPath per closed subpath. toShape builds a single path, or in clip
 * mode a union Area, and then applies a transform matrix.
 */
package welroren.secsignerext;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class to convert PDF paths into standard java paths.
 *
 */
public class PathBuilder implements Cloneable {

  /**
   * Entries tagged 0 are the trailing points of a cubicTo or curveToY and are only read through
   * the curve op before them. Every builder appends one op, one x and one y, so the three arrays
   * always share indexes.
   */
  private int[] ops = new int[64];
  // ops definition: 1=moveto, 2=lineto, 100=curveto, 101=curveto starting at the current point,
  // 103=curveto whose second control point is its end point, 1000=closepath
  private int opCount = 0;
  private float[] xs = new float[64];
  private int xCount = 0;
  private float[] ys = new float[64];
  private int yCount = 0;
  /**
   * Every GeneralPath made at replay takes this rule when it is constructed, so set it before
   * calling toPaths or toShape.
   */
  private int windingRule = GeneralPath.WIND_NON_ZERO;
  private boolean clipping = false;
  private Shape cachedShape;

  /**
   * Grows the array by 64 slots when it is full; addX and addY use the same scheme.
   */
  private final void addOp(int op) {
    if (this.opCount + 1 > this.ops.length) {
      int[] tmp = this.ops;
      this.ops = Arrays.copyOf(tmp, tmp.length + 64);
    }

    this.ops[(this.opCount++)] = op;
  }

  private final void addX(float x) {
    if (this.xCount + 1 > this.xs.length) {
      float[] tmp = this.xs;
      this.xs = Arrays.copyOf(tmp, tmp.length + 64);
    }

    this.xs[(this.xCount++)] = x;
  }

  private final void addY(float y) {
    if (this.yCount + 1 > this.ys.length) {
      float[] tmp = this.ys;
      this.ys = Arrays.copyOf(tmp, tmp.length + 64);
    }

    this.ys[(this.yCount++)] = y;
  }

  /**
   * Subtracted from each recorded y in toPaths only; as an unset field it is 0.
   */
  private float yOffset;

  public void moveTo(float x, float y) {
    addOp(1);
    addX(x);
    addY(y);
  }

  public void lineTo(float x, float y) {
    addOp(2);
    addX(x);
    addY(y);
  }

  /**
   * The 101 entry holds a placeholder that replay ignores, because the first control point is
   * taken from the current point. The two following entries are tagged as line-tos but are
   * consumed by i += 2, so they never become segments.
   */
  public void curveToV(float x2, float y2, float x3, float y3) {
    addOp(101);
    addX(200.0F);
    addY(200.0F);

    addOp(2);
    addX(x2);
    addY(y2);

    addOp(2);
    addX(x3);
    addY(y3);
  }

  /**
   * Middle entry is an unused zero point; replay repeats the end point as the second control
   * point.
   */
  public void curveToY(float x1, float y1, float x3, float y3) {
    addOp(103);
    addX(x1);
    addY(y1);

    addOp(0);
    addX(0.0F);
    addY(0.0F);

    addOp(0);
    addX(x3);
    addY(y3);
  }

  public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    addOp(100);
    addX(x1);
    addY(y1);

    addOp(0);
    addX(x2);
    addY(y2);

    addOp(0);
    addX(x3);
    addY(y3);
  }

  public void addRect(float x, float y, float width, float height) {
    moveTo(x, y);
    lineTo(x + width, y);
    lineTo(x + width, y + height);
    lineTo(x, y + height);
    lineTo(x, y);
    closePath();
  }

  /**
   * 0 and 1 are GeneralPath.WIND_EVEN_ODD and WIND_NON_ZERO; any other value falls back to
   * non-zero.
   */
  public void setWindingRule(int windingRule) {
    if ((windingRule == 0) || (windingRule == 1)) {
      this.windingRule = windingRule;
    } else {
      this.windingRule = GeneralPath.WIND_NON_ZERO;
    }
  }

  public boolean isClipping() {
    return this.clipping;
  }

  public void setClipping(boolean clip) {
    this.clipping = clip;
  }

  public void closePath() {
    addOp(1000);
    addX(0.0F);
    addY(0.0F);
  }

  /**
   * The arrays are copied so appending to the clone leaves this builder's storage untouched;
   * cachedShape stays shared through the shallow super.clone.
   */
  @Override
  public Object clone() {
    try {
      PathBuilder copy = (PathBuilder) super.clone();
      copy.ops = this.ops.clone();
      copy.xs = this.xs.clone();
      copy.ys = this.ys.clone();
      return copy;
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * With no entries the result is an empty list; addRect alone yields exactly one path.
   */
  public List<GeneralPath> toPaths() {
    List intermediatePathList = new ArrayList(200);
    GeneralPath path = new GeneralPath(windingRule);
    // GeneralPath rejects segments before a first move, hence the leading moveTo(0, 0) on every
    // new path.
    path.moveTo(0.0F, 0.0F);
    boolean open = false;
    for (int i = 0; i < opCount; i++) {
      float x = this.xs[i];
      float y = this.ys[i];
      // Only the last processed op counts: a trailing path is emitted unless the recording ends
      // with closePath.
      open = ops[i] != 1000;
      if (ops[i] == 1) {
        path.moveTo(x, y - yOffset);
      } else if (ops[i] == 2) {
        path.lineTo(x, y - yOffset);
      } else if (ops[i] == 100) {
        float x2 = this.xs[(i + 1)];
        float y2 = this.ys[(i + 1)];
        float x3 = this.xs[(i + 2)];
        float y3 = this.ys[(i + 2)];
        path.curveTo(x, y - yOffset, x2, y2 - yOffset, x3, y3 - yOffset);
        i += 2;
      } else if (ops[i] == 101) {
        // The current point already has yOffset applied, so it is not subtracted again.
        float x2 = (float) path.getCurrentPoint().getX();
        float y2 = (float) path.getCurrentPoint().getY();
        float x3 = this.xs[(i + 1)];
        float y3 = this.ys[(i + 1)];
        float x4 = this.xs[(i + 2)];
        float y4 = this.ys[(i + 2)];
        path.curveTo(x2, y2, x3, y3 - yOffset, x4, y4 - yOffset);
        i += 2;
      } else if (ops[i] == 103) {
        float x3 = this.xs[(i + 2)];
        float y3 = this.ys[(i + 2)];
        path.curveTo(x, y - yOffset, x3, y3 - yOffset, x3, y3 - yOffset);
        i += 2;
      } else if (ops[i] == 1000) {
        path.closePath();
        intermediatePathList.add(path);
        path = new GeneralPath(windingRule);
        path.moveTo(0.0F, 0.0F);
      }
    }
    if (open) {
      intermediatePathList.add(path);
    }
    return intermediatePathList;
  }

  /**
   * Without clip, subpaths accumulate in one path and no Area is built. With clip, each closePath
   * adds its subpath to the Area, and the next entry starts a new path at its own coordinates. An
   * empty recording returns null.
   */
  public Shape toShape(double[][] transform, boolean clip) {
    GeneralPath path = null;
    Area a = null;
    for (int i = 0; i < opCount; i++) {
      float x = this.xs[i];
      float y = this.ys[i];
      // The path is created lazily at the current entry's point, so the first entry after a clip
      // subpath acts as a move.
      if (path == null) {
        path = new GeneralPath(windingRule);
        path.moveTo(x, y);
      }
      if (this.ops[i] == 2) {
        path.lineTo(x, y);
      }
      if (this.ops[i] == 1000) {
        path.closePath();
        if (clip) {
          if (a == null) {
            a = new Area(path);
            // An area without width or height would be empty, so fall back to the path's bounds
            if ((a.getBounds2D().getWidth() <= 0) || (a.getBounds2D().getHeight() <= 0)) {
              a = new Area(path.getBounds2D());
            }
          } else {
            a.add(new Area(path));
          }
          path = null;
        }
      }
      if (this.ops[i] == 1) {
        path.moveTo(x, y);
      }
      if (this.ops[i] == 100) {
        float x2 = this.xs[(i + 1)];
        float y2 = this.ys[(i + 1)];
        float x3 = this.xs[(i + 2)];
        float y3 = this.ys[(i + 2)];
        path.curveTo(x, y, x2, y2, x3, y3);
        i += 2;
      } else if (this.ops[i] == 101) {
        float x2 = (float) path.getCurrentPoint().getX();
        float y2 = (float) path.getCurrentPoint().getY();
        float x3 = this.xs[(i + 1)];
        float y3 = this.ys[(i + 1)];
        float x4 = this.xs[(i + 2)];
        float y4 = this.ys[(i + 2)];
        path.curveTo(x2, y2, x3, y3, x4, y4);
        i += 2;
      } else if (this.ops[i] == 103) {
        float x2 = this.xs[(i + 2)];
        float y2 = this.ys[(i + 2)];
        float x3 = this.xs[(i + 2)];
        float y3 = this.ys[(i + 2)];
        path.curveTo(x, y, x2, y2, x3, y3);
        i += 2;
      }
    }
    if (path != null) {
      if (path.getBounds().getHeight() == 0.0D) {
        path.moveTo(0.0F, 1.0F);
      }
    }
    if (path != null) {
      if (path.getBounds().getWidth() == 0.0D) {
        path.moveTo(1.0F, 0.0F);
      }
    }
    if (clip && (path != null)) {
      if (a == null) {
        a = new Area(path);
      } else {
        a.add(new Area(path));
      }
      path = null;
    }
    // The matrix is read as rows [a b], [c d], [e f] and mapped to AffineTransform(m00, m10, m01,
    // m11, m02, m12). The transform is skipped when Matrix.sameEntries matches it to
    // Matrix.IDENTITY.
    if (!Matrix.sameEntries(transform, Matrix.IDENTITY)) {
      AffineTransform at = new AffineTransform(transform[0][0], transform[0][1], transform[1][0], transform[1][1], transform[2][0], transform[2][1]);
      if (path != null) {
        path.transform(at);
      } else if (a != null) {
        a.transform(at);
      }
    }
    // Area a is only built when clip is set, so a non-clip call always returns the path.
    Shape s = clip ? a : a == null ? path : a;
    this.cachedShape = s;
    return s;
  }

}
