package android.support.wearable.view;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

/**
 * Vertical LinearLayoutManager that, when rotary offset is on, moves each child's left edge onto a
 * curve path chosen by the child's vertical centre.
 */
public class OffsettingLinearLayoutManager extends LinearLayoutManager {

  private static final String TAG = OffsettingLinearLayoutManager.class.getSimpleName();

  private static final float EPSILON = 0.001f;

  public interface OffsetAwareView {
    /**
     * Notify the view of its position within the RecyclerView.
     * This is called just after the view is offset.
     * @param cx The x position, as a fraction of the RecyclerView's width.
     * @param cy The y position, as a fraction of the RecyclerView's height.
     * @param cxyr A 2-element array holding the x and y of the point on the curve path.
     */
    public void notifyOffset(float cx, float cy, float[] cxyr);
  }

  private float[] mPathPoint = new float[2];
  private float[] mPathTangent = new float[2];
  private float mPathLength;
  private final Path mCurvePath = new Path();
  private final PathMeasure mPathMeasure = new PathMeasure();
  private float mCurveTop;
  private float mCurveBottom;
  private float mLineGradient;

  private int mCurvePathHeight;
  private boolean mIsRotaryOffsetEnabled;


  public OffsettingLinearLayoutManager(Context
      contextActivity) {
    super(contextActivity, VERTICAL, false);
  }

  /**
   * 0 turns the curve offset off and 1 turns it on; any other id only logs a warning and keeps the
   * current setting.
   */
  public void setLayout(int id) {
    switch (id) {
      case 0:
        mIsRotaryOffsetEnabled = false;
        break;
      case 1:
        mIsRotaryOffsetEnabled = true;
        break;
      default:
        Log.w(TAG, "Unknown layout requested");
    }
  }


  @Override public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State
      state) {

    // The base class scrolls first, so the curve is applied to the children's final positions.
    int result = super.scrollVerticallyBy(dy, recycler, state);

    updateChildren();

    return result;
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

    super.onLayoutChildren(recycler, state);

    if (getChildCount() == 0) {
      return;
    }



    // The path is rebuilt only when the height changes, so a width change alone keeps the old
    // path. The height starts at 0, so the first non-empty layout with a real height builds it.
    if( mIsRotaryOffsetEnabled  && mCurvePathHeight != getHeight()) {
      mCurvePathHeight = getHeight();
      // The path's two ends, and the slope used past them.
      mCurveBottom = getHeight() * -0.048f;
      mCurveTop = getHeight() * 1.048f;
      mLineGradient = 0.5f / 0.048f;
      mCurvePath.reset();
      // The path starts and ends just outside the view, at -4.8% and 104.8% of the height, and is
      // mirrored about half height. Its leftmost point is 13% of the width.
      mCurvePath.moveTo(getWidth() * .5f, getHeight() * -0.048f);
      // Tie the top corner to the top of the screen
      mCurvePath.lineTo(getWidth() * .34f, getHeight() * 0.075f);
      mCurvePath.cubicTo(getWidth() * .22f, getHeight() * 0.17f, getWidth() * 0.13f,
          getHeight() * 0.32f, getWidth() * 0.13f, getHeight() / 2);
      mCurvePath.cubicTo(getWidth() * 0.13f, getHeight() * 0.68f, getWidth() * 0.22f,
          getHeight() * 0.83f, getWidth() * 0.34f, getHeight() * 0.925f);
      // Tie the bottom corner to the bottom of the screen
      mCurvePath.lineTo(getWidth() / 2, getHeight() * 1.048f);

      mPathMeasure.setPath(mCurvePath, false);

      mPathLength = mPathMeasure.getLength();
    }
    updateChildren();
  }
  private void updateChildren() {
    for (int i = 0; i < getChildCount(); i++) {
      updateChild(getChildAt(i));
    }
  }

      protected void updateChild(View child) {

    if (mIsRotaryOffsetEnabled){

      float top = -(float) child.getHeight() / 2f;
      float bottom = getHeight() + (float) child.getHeight() / 2f;

      float height = (float) child.getHeight() / 2f;
      float centreY = (float) child.getTop() + height;
      // With child height 40 and view height 400, top is -20 and bottom is 420. A centre at 200
      // gives (20+200)/440 = 0.5, which is the middle of the path.
      float fraction = (Math.abs(top) + centreY) / (bottom - top);

      // PathMeasure pins the distance to [0, length], so children far off-screen map to the path
      // ends.
      mPathMeasure.getPosTan(fraction * mPathLength, mPathPoint, mPathTangent);

      boolean isTappingTop =
          Math.abs(mPathPoint[1] - mCurveBottom) < EPSILON && top < mPathPoint[1];
      boolean isTappingBottom =
          Math.abs(mPathPoint[1] - mCurveTop) < EPSILON && bottom > mPathPoint[1];
      if (isTappingTop || isTappingBottom) {
        mPathPoint[1] = centreY;
        mPathPoint[0] = Math.abs(centreY) * mLineGradient;
      }

      int childWidth = child.getWidth();

      // Only the horizontal position changes; the width is kept. The next layout or scroll
      // overwrites it, so both callers re-apply the curve.
      child.setLeft((int) mPathPoint[0]);
      child.setRight(child.getLeft() + childWidth);
    }

    // This is called even with the offset off; mPathPoint then holds whatever was last computed.
    if( child instanceof  OffsetAwareView){
      ((OffsetAwareView)child).notifyOffset( child.getX()/getWidth(),child.getY()/getHeight(), mPathPoint);
    }
  }
}
