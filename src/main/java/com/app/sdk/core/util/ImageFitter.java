/*
 * Finds where an ImageView's drawable actually lands, in the coordinates of fullViewRect, and
 * clips that area to a visible rect. Working from the intrinsic image size and the padded content
 * size, it sets up a placement matrix for each scale type. It then maps the image bounds through
 * that matrix and shifts the result by the padding and the view origin before intersecting.
 * toIndex and toScaleToFit turn the FIT_ scale types into Matrix.ScaleToFit modes.
 */
package com.app.sdk.core.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.app.sdk.core.util.geometry.RectUtils;

import kotlin.NoWhenBranchMatchedException;
import kotlin.math.MathKt;

public final class ImageFitter {

    public final static ImageFitter INSTANCE = new ImageFitter();

    private ImageFitter() {
        // singleton
    }

    /**
     * toScaleToFit relies on this order. FIT_XY maps to FILL, FIT_START to START, FIT_CENTER to
     * CENTER and FIT_END to END.
     */
    public final static Matrix.ScaleToFit[] scaleToFitModes = new Matrix.ScaleToFit[]{
            Matrix.ScaleToFit.FILL,
            Matrix.ScaleToFit.START,
            Matrix.ScaleToFit.CENTER,
            Matrix.ScaleToFit.END
    };

    // Index is one past the matching entry of scaleToFitModes
    private final int toIndex(ImageView.ScaleType scaleType) {
        switch (scaleType) {
            case MATRIX:
                return 0;
            case FIT_XY:
                return 1;
            case FIT_START:
                return 2;
            case FIT_CENTER:
                return 3;
            case FIT_END:
                return 4;
            case CENTER:
                return 5;
            case CENTER_CROP:
                return 6;
            case CENTER_INSIDE:
                return 7;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private final Matrix.ScaleToFit toScaleToFit(ImageView.ScaleType scaleType) {
        // Only the FIT_ types give an index in range; MATRIX would give −1 and the three CENTER
        // types 4–6. computeVisibleRect reaches this call only for FIT_START, FIT_CENTER or
        // FIT_END.
        return ImageFitter.scaleToFitModes[(toIndex(scaleType) - 1)];
    }

    /**
     * Given some measures of an `ImageView`'s intrinsic image; the full `ImageView`'s
     * rect; and the current, visible view rect, this computes the image's
     * rect within its view, clipped by the visible view rect.
     */
    public final Rect computeVisibleRect(
            int intrinsicImageWidth,
            int intrinsicImageHeight,
            Rect fullViewRect,
            Rect visibleViewRect,
            ImageView view
    ) {
        ImageView.ScaleType scaleType = view.getScaleType();
        Matrix imageMatrix = view.getImageMatrix();
        // This is the content size, meaning view size minus padding; a 300-px width with 10 px on
        // each side gives 280.
        int viewWidth = (fullViewRect.width() - view.getPaddingLeft() - view.getPaddingRight());
        int viewHeight = (fullViewRect.height() - view.getPaddingTop() - view.getPaddingBottom());
        // This is true when each dimension already matches the content size, with a negative
        // intrinsic size counting as a match, so no scaling or translation is needed.
        boolean noAddedScale = ((intrinsicImageWidth < 0 || viewWidth == intrinsicImageWidth) &&
                (intrinsicImageHeight < 0 || viewHeight == intrinsicImageHeight));
        // If the intrinsic size is not positive, or the type is FIT_XY, the image fills the whole
        // content area, so that rect is used directly and no matrix work is done.
        Rect visibleImageRect = (intrinsicImageWidth > 0 && intrinsicImageHeight > 0 &&
                (ImageView.ScaleType.FIT_XY != scaleType)) ? null : new Rect(0, 0, viewWidth, viewHeight);
        if (visibleImageRect == null) {
            visibleImageRect = new Rect(0, 0, intrinsicImageWidth, intrinsicImageHeight);
            RectF imageClipRect = new RectF();
            RectF imageRect = new RectF();
            // MATRIX keeps the view's own matrix, but an identity matrix is dropped so the mapping
            // step is skipped.
            if (ImageView.ScaleType.MATRIX == scaleType) {
                if (imageMatrix.isIdentity()) {
                    imageMatrix = null;
                }
            } else if (!noAddedScale) {
                if (ImageView.ScaleType.CENTER == scaleType) {
                    // CENTER does not scale and only centers the image with rounded offsets. A
                    // 100-wide image in a 280-wide content area gets dx 90, and a larger image
                    // gets a negative offset.
                    imageMatrix.setTranslate(
                            MathKt.roundToInt(0.5f * (viewWidth - intrinsicImageWidth)),
                            MathKt.roundToInt(0.5f * (viewHeight - intrinsicImageHeight))
                    );
                } else if (ImageView.ScaleType.CENTER_CROP == scaleType) {
                    float scale;
                    float dx = 0.0f;
                    float dy = 0.0f;
                    // This compares aspect ratios by cross-multiplying. A relatively wider image
                    // is scaled to the height and cropped at the sides: for 400×200 in 280×280,
                    // 112000 > 56000, so the scale is 1.4, the width becomes 560 and dx is −140.
                    if (intrinsicImageWidth * viewHeight > viewWidth * intrinsicImageHeight) {
                        scale = (float) viewHeight / (float) intrinsicImageHeight;
                        dx = (viewWidth - (intrinsicImageWidth * scale)) * 0.5f;
                    } else {
                        scale = (float) viewWidth / (float) intrinsicImageWidth;
                        dy = (viewHeight - (intrinsicImageHeight * scale)) * 0.5f;
                    }
                    imageMatrix.setScale(scale, scale);
                    imageMatrix.postTranslate(MathKt.roundToInt(dx), MathKt.roundToInt(dy));
                } else if (ImageView.ScaleType.CENTER_INSIDE == scaleType) {
                    float scale;
                    // CENTER_INSIDE never enlarges: the scale is 1 when the image fits, otherwise
                    // the smaller ratio. For 400×200 in 280×280, min(0.7, 1.4) = 0.7 gives
                    // 280×140, with dy 70.
                    if (intrinsicImageWidth <= viewWidth && intrinsicImageHeight <= viewHeight) {
                        scale = 1.0f;
                    } else {
                        scale = Math.min(
                                (float) viewWidth / (float) intrinsicImageWidth,
                                (float) viewHeight / (float) intrinsicImageHeight
                        );
                    }
                    float dx = MathKt.roundToInt(0.5f * (viewWidth - (intrinsicImageWidth * scale)));
                    float dy = MathKt.roundToInt(0.5f * (viewHeight - (intrinsicImageHeight * scale)));
                    imageMatrix.setScale(scale, scale);
                    imageMatrix.postTranslate(dx, dy);
                } else {
                    // FIT_START, FIT_CENTER and FIT_END map the full image rect into the content
                    // rect using the matching ScaleToFit mode.
                    imageClipRect.set(0f, 0f, intrinsicImageWidth, intrinsicImageHeight);
                    imageRect.set(0f, 0f, viewWidth, viewHeight);
                    imageMatrix.setRectToRect(imageClipRect, imageRect, toScaleToFit(scaleType));
                }
            } else {
                // The image already matches the content size, so it is placed as is with no
                // mapping.
                imageMatrix = null;
            }
            // The image bounds start at (0, 0, intrinsic size), are moved into content
            // coordinates, and are then rounded back into the same Rect.
            RectF mappedImageRect = RectUtils.toRectF(visibleImageRect);
            if (imageMatrix != null) {
                imageMatrix.mapRect(mappedImageRect);
            }
            mappedImageRect.round(visibleImageRect);
        }
        // Moves from content coordinates into fullViewRect's space, adding the padding first and
        // then the view's own left and top.
        visibleImageRect.offset(view.getPaddingLeft(), view.getPaddingTop());
        visibleImageRect.offset(fullViewRect.left, fullViewRect.top);
        return RectUtils.intersection(visibleImageRect, visibleViewRect);
    }
}
