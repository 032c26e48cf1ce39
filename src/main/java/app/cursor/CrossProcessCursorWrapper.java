/*
 * Wraps a cursor so it can serve as a CrossProcessCursor. The constructor peels off up to ten
 * CursorWrapper layers to reach an AbstractWindowedCursor. Window and move calls then go straight
 * to that inner cursor, skipping any wrappers in between. Construction fails with
 * IllegalArgumentException when no windowed cursor is found, so every method can rely on
 * windowedCursor being set.
 */
package app.cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Wrapper for a cursor that implements the CrossProcessCursor interface.
 */
@androidx.annotation.Keep
public class CrossProcessCursorWrapper extends android.database.CursorWrapper implements android.database.CrossProcessCursor {
    /**
     * Innermost windowed cursor found by the constructor; assigned only there and non-null once
     * construction succeeds, since the instanceof check rejects null.
     */
    private android.database.AbstractWindowedCursor windowedCursor;

    @androidx.annotation.Keep
    public CrossProcessCursorWrapper(@androidx.annotation.NonNull android.database.Cursor cursor) {
        // Other Cursor calls, such as moves and column reads, still go through the cursor as
        // passed in; only the methods below reach the inner windowed cursor directly.
        super(cursor);

        android.database.Cursor innerCursor = cursor;
        // Checked before each unwrap, so at most 10 wrappers are removed; with more, innerCursor is
        // still a CursorWrapper and the check below throws.
        int numIter = 0;
        // unwrap nested cursor wrappers, at most 10 levels deep
        while (((numIter++) < 10) && (innerCursor instanceof android.database.CursorWrapper)) {
            innerCursor = ((android.database.CursorWrapper) innerCursor).getWrappedCursor();
        }

        // Example: a CursorWrapper around an SQLiteCursor unwraps in one step and passes, because
        // SQLiteCursor extends AbstractWindowedCursor.
        if (!(innerCursor instanceof android.database.AbstractWindowedCursor)) {
            throw new java.lang.IllegalArgumentException("Unknown type: " + innerCursor.getClass().getName());
        }

        this.windowedCursor = (android.database.AbstractWindowedCursor) innerCursor;
    }

    @Override
    @androidx.annotation.Keep
    public void fillWindow(int position, @androidx.annotation.NonNull android.database.CursorWindow window) {
        this.windowedCursor.fillWindow(position, window);
    }

    @Nullable
    @Override
    @androidx.annotation.Keep
    public android.database.CursorWindow getWindow() {
        return this.windowedCursor.getWindow();
    }

    /**
     * Not an override; it replaces the inner cursor's window through setWindow and passes a null
     * window on as is.
     */
    @androidx.annotation.Keep
    public void applyWindow(@androidx.annotation.Nullable android.database.CursorWindow window) {
        this.windowedCursor.setWindow(window);
    }

    /**
     * The inner cursor answers onMove, so any position logic added by the outer wrappers is not
     * consulted here.
     */
    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        return this.windowedCursor.onMove(oldPosition, newPosition);
    }

    @NonNull
    @Override
    public final android.database.Cursor getWrappedCursor() {
        // Returns the unwrapped windowed cursor, not the cursor given to the constructor, so code
        // walking getWrappedCursor() jumps past the intermediate wrappers.
        return this.windowedCursor;
    }
}
