/*
 * Checks under Robolectric with native graphics how OffsettingLinearLayoutManager places rows.
 * layOut builds a 400×400 list of ten 200×40 text rows with the given layout value and runs
 * measure and layout by hand. The test then expects layout 1 to shift rows sideways along a curve,
 * least near the middle, and layout 0 to leave every row at the left edge.
 */
package android.support.wearable.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffsettingLinearLayoutManagerTest {

    /**
     * Measure and layout are called directly without attaching the list to a window, so the
     * children are positioned before the method returns.
     */
    private RecyclerView layOut(int layout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        OffsettingLinearLayoutManager manager = new OffsettingLinearLayoutManager(activity);
        manager.setLayout(layout);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(200, 40));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return list;
    }

    @Test
    public void curveOnMovesChildrenOntoThePathAndOffLeavesThem() {
        RecyclerView curved = layOut(1);
        // Rows 4 and 5 sit about the middle, where the path's leftmost point is 13% of the width.
        View middle = curved.getChildAt(5);
        // 0.13 × 400 = 52, with 3 pixels allowed either way.
        assertEquals(52, middle.getLeft(), 3);
        // The width stays 200, so the curve moves rows without resizing them.
        assertEquals(200, middle.getWidth());
        // The top row sits farther right than the middle one, so the offset grows away from the
        // middle.
        assertTrue(curved.getChildAt(0).getLeft() > middle.getLeft());

        RecyclerView straight = layOut(0);
        for (int i = 0; i < straight.getChildCount(); i++) {
            // With layout 0 no row is offset at all.
            assertEquals(0, straight.getChildAt(i).getLeft());
        }
    }
}
