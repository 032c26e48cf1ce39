package app.cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Wrapper for a cursor that implements the CrossProcessCursor interface.
 */
@androidx.annotation.Keep
public class CrossProcessCursorWrapper extends android.database.CursorWrapper implements android.database.CrossProcessCursor {
    /**
     * Innermost cursor found by the constructor; every CrossProcessCursor call and onMove go to
     * it, not to the cursor passed to super.
     */
    private android.database.AbstractWindowedCursor windowedCursor;

    @androidx.annotation.Keep
    public CrossProcessCursorWrapper(@androidx.annotation.NonNull android.database.Cursor cursor) {
        super(cursor);

        android.database.Cursor cursor2 = cursor;
        // Checked before each unwrap, so at most 10 wrappers are removed; with more, cursor2 is
        // still a CursorWrapper and the check below throws.
        int numIter = 0;
        // unwrap nested cursor wrappers, at most 10 levels deep
        while (((numIter++) < 10) && (cursor2 instanceof android.database.CursorWrapper)) {
            cursor2 = ((android.database.CursorWrapper) cursor2).getWrappedCursor();
        }

        if (!(cursor2 instanceof android.database.AbstractWindowedCursor)) {
            throw new java.lang.IllegalArgumentException("Unknown type: " + cursor2.getClass().getName());
        }

        this.windowedCursor = (android.database.AbstractWindowedCursor) cursor2;
    }

    @Override
    @androidx.annotation.Keep
    public void fillWindow(int i_, @androidx.annotation.NonNull android.database.CursorWindow cursorWindow_) {
        this.windowedCursor.fillWindow(i_, cursorWindow_);
    }

    @Nullable
    @Override
    @androidx.annotation.Keep
    public android.database.CursorWindow getWindow() {
        return this.windowedCursor.getWindow();
    }

    @androidx.annotation.Keep
    public void applyWindow(@androidx.annotation.Nullable android.database.CursorWindow cursorWindow_) {
        // Null is passed through as given; the inner cursor takes ownership of the window and
        // closes any previous one.
        this.windowedCursor.setWindow(cursorWindow_);
    }

    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        return this.windowedCursor.onMove(oldPosition, newPosition);
    }

    @NonNull
    @Override
    public final android.database.Cursor getWrappedCursor() {
        // Returns the innermost cursor, skipping any wrappers between it and this one.
        return this.windowedCursor;
    }
}
