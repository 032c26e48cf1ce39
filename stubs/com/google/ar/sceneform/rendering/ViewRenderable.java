// Stand-in for Sceneform (com.google.ar.sceneform): an Android view drawn in the scene.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {

    private final View view;

    private ViewRenderable(View view) {
        this.view = view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    public enum HorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum VerticalAlignment {
        BOTTOM,
        CENTER,
        TOP
    }

    public static final class Builder {

        private Context context;
        private int resourceId;
        private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
        private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;

        private Builder() {
        }

        public Builder setView(Context context, int resourceId) {
            this.context = context;
            this.resourceId = resourceId;
            return this;
        }

        public Builder setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
            this.horizontalAlignment = horizontalAlignment;
            return this;
        }

        public Builder setVerticalAlignment(VerticalAlignment verticalAlignment) {
            this.verticalAlignment = verticalAlignment;
            return this;
        }

        /** Inflates the layout; the future completes with the renderable, or with the inflation error. */
        public CompletableFuture<ViewRenderable> build() {
            // The alignments set on the builder are not passed to the renderable here, while
            // Sceneform uses them to place the view relative to its node.
            CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            try {
                View view = LayoutInflater.from(context).inflate(resourceId, null);
                future.complete(new ViewRenderable(view));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
