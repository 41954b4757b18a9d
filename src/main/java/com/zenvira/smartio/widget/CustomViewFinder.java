/*
 * Draws a custom barcode-scanner overlay in place of the ViewfinderView drawing. It dims
 * everything outside the framing rectangle and adds thin corner brackets and a tick at the
 * midpoint of each edge. It then shows either the captured result bitmap or a pulsing laser line
 * with the candidate result points. The parent's framingRect, previewSize, point lists and
 * scannerAlpha are read and changed here. While no result bitmap is set, each pass asks for
 * another redraw of the frame area 80 ms later, which keeps the animation running.
 */
package com.zenvira.smartio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.my.hi.data.transfer.client.R;

import java.util.List;

import androidx.core.content.ContextCompat;

public class CustomViewFinder extends ViewfinderView{


    public CustomViewFinder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Sizes are refreshed first, and nothing is drawn until both the framing rectangle and the
        // preview size are known.
        refreshSizes();
        Rect frame = framingRect;
        if (frame == null) {
            return;
        }
        if (previewSize == null)return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(resultBitmap != null ? resultColor : maskColor);

        Paint mCorners = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Corner brackets use the board colour resource, and the ticks use the lines colour with a
        // 2 px stroke.
        mCorners.setColor(ContextCompat.getColor(this.getContext(),R.color.view_finder_board_color));
        mLine.setColor(ContextCompat.getColor(this.getContext(),R.color.view_finder_board_lines_color));
        mLine.setStrokeWidth(2);

        // The bracket arm length is one eighth of the frame width. For a 400 px wide frame that is
        // 50 px, and each middle tick reaches 25 px to either side of its edge.
        int cornerSize = (frame.right - frame.left) / 8;
        int cornerThickness = cornerSize;


        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // The four mask rectangles cover the areas above, left of, right of and below the frame.
        // The +1 offsets leave the frame clear from frame.left to frame.right and from frame.top
        // to frame.bottom, both ends included.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom+1, paint);
        canvas.drawRect(frame.right+1, frame.top, width, frame.bottom+1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);


        //Corners
        //Top left
        canvas.drawRect(frame.left - 1, frame.top - 1, frame.left + cornerThickness, frame.top, mCorners);
        // Each bracket is two 1 px strips just outside the frame, each cornerThickness long, so
        // cornerThickness sets the arm length, not the stroke width.
        canvas.drawRect(frame.left - 1, frame.top, frame.left, frame.top + cornerThickness, mCorners);
        //Top right
        canvas.drawRect(frame.right - cornerThickness, frame.top - 1, frame.right + 1, frame.top, mCorners);
        canvas.drawRect(frame.right, frame.top, frame.right + 1, frame.top + cornerThickness, mCorners);
        //Bottom left
        canvas.drawRect(frame.left - 1, frame.bottom, frame.left + cornerThickness, frame.bottom + 1, mCorners);
        canvas.drawRect(frame.left - 1, frame.bottom - cornerThickness, frame.left, frame.bottom, mCorners);
        //Bottom right
        canvas.drawRect(frame.right - cornerThickness, frame.bottom, frame.right + 1, frame.bottom + 1, mCorners);
        canvas.drawRect(frame.right, frame.bottom - cornerThickness, frame.right + 1, frame.bottom, mCorners);


        //Middle lines
        canvas.drawLine(((frame.right - frame.left) / 2) + frame.left, frame.top - (cornerSize/2), ((frame.right - frame.left) / 2) + frame.left, frame.top + (cornerSize/2), mLine);
        // Like the top tick above it, this vertical tick spans half a corner size on each side of
        // the bottom edge at its horizontal midpoint.
        canvas.drawLine(((frame.right - frame.left) / 2) + frame.left, frame.bottom - (cornerSize/2), ((frame.right - frame.left) / 2) + frame.left, frame.bottom + (cornerSize/2), mLine);

        // Horizontal ticks sit at the vertical midpoint of the left and right edges and are
        // centred on each edge in the same way.
        canvas.drawLine(frame.left - (cornerSize/2), ((frame.bottom - frame.top) / 2) + frame.top, frame.left + (cornerSize/2), ((frame.bottom - frame.top) / 2) + frame.top, mLine);
        canvas.drawLine(frame.right - (cornerSize/2), ((frame.bottom - frame.top) / 2) + frame.top, frame.right + (cornerSize/2), ((frame.bottom - frame.top) / 2) + frame.top, mLine);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(160);
            // A null source rectangle scales the whole result bitmap into the frame.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            // Draw a "laser scanner" line through the middle to show decoding is active
            if (laserVisibility) {
                paint.setColor(laserColor);
                // scannerAlpha moves one step through SCANNER_ALPHA on each draw and wraps with
                // the modulo, which makes the laser pulse.
                paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
                scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
                // The laser is a 3 px high bar centred on the frame's vertical midpoint.
                int middle = frame.height() / 2 + frame.top;
                canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
            }

            // Result points come in preview coordinates, so they are scaled by view size over
            // preview size. For example, a 1080 px wide view over a 720 px wide preview gives a
            // scaleX of 1.5.
            float scaleX = (float)getWidth() / previewSize.width;
            float scaleY = (float)getHeight() / previewSize.height;

            List<ResultPoint> currentPossible = lastPossibleResultPoints;
            List<ResultPoint> currentLast = possibleResultPoints;
            // Points kept from the previous pass are drawn with radius 3 and fresh points with
            // radius 6.
            int oldartsizesquare = 3;
            int newartsizesquare = 6;
            // Points from the previous pass are drawn faint and small, then dropped.
            if (!currentPossible.isEmpty()) {
                paint.setAlpha(80);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle((int) (point.getX() * scaleX), (int) (point.getY() * scaleY), oldartsizesquare, paint);
                }
                currentPossible.clear();
            }
            if (!currentLast.isEmpty()) {
                paint.setAlpha(160);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle((int) (point.getX() * scaleX), (int) (point.getY() * scaleY), newartsizesquare, paint);
                }
                // Swap the two point lists and clear the one that becomes current
                this.possibleResultPoints = currentPossible;
                lastPossibleResultPoints = currentLast;

                // After the swap, currentPossible is the list now held in possibleResultPoints.
                // Clearing it starts an empty collection list, while the points just drawn remain
                // in lastPossibleResultPoints for one more faint pass.
                currentPossible.clear();
            }

            // Request another update at the animation interval, but only repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(80L,
                    frame.left - newartsizesquare,
                    frame.top - newartsizesquare,
                    frame.right + newartsizesquare,
                    frame.bottom + newartsizesquare);
        }
    }
}
