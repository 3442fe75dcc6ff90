/*
 * Draws a mesh network diagram as a custom view: a router icon near the top, one icon per node in
 * a fixed layout for one to four nodes or a single row for five or more, and gray lines and arcs
 * joining them, with each node's name, device count and a red issue badge. Icons are turned into
 * bitmaps once, when the view is constructed. Every onDraw recomputes the node centres from the
 * canvas size and stores them in meshNodeCenterPoint. onTouchEvent then hit-tests those centres
 * and reports the tapped index to the registered listener. Only the two constructors taking an
 * Application create the paint and bitmaps that drawing relies on, and updateMeshes swaps the
 * items and schedules a redraw.
 */
package crop.computer.askey.spiderwifimesh.dashboard.helper;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.MeshItem;

import java.util.Locale;

public class MeshNetworkView extends View {
    /**
     * Colour strings for the link lines, router and node text, and the issue badge background;
     * each is parsed with Color.parseColor when it is used.
     */
    private static final String ASKEY_RED = "#e2231a";
    private static final String ASKEY_GRAY_DARK = "#727171";
    private static final String ASKEY_GRAY_LIGHT = "#c9caca";

    /**
     * Pixel width of the default node bitmap, read once after the bitmaps exist; the four-node
     * layout uses fractions of it to inset its lower arcs.
     */
    private int meshWidth;
    private Application application;
    private Context context;

    private Bitmap vbp_router;
    /**
     * Icon for nodes the user is not attached to; initBitmap points it at the same bitmap as
     * vbp_mesh_default.
     */
    private Bitmap vbp_mesh;
    private Bitmap vbp_mesh_default;
    private Bitmap vbp_mesh_abnormal;
    private Bitmap vbp_mesh_pressed;
    /**
     * Icon drawn instead of vbp_mesh for items whose isUserConnected() is true.
     */
    private Bitmap vbp_mesh_connected;

    private MeshItem[] meshItems;
    /**
     * Rebuilt by every onDraw with one centre per item and read by onTouchEvent; it stays null
     * until the first draw with a non-empty item array, and onTouchEvent checks for that.
     */
    private Point[] meshNodeCenterPoint;
    private Point[] healthIndicatorPositions;
    private Point routerCenterPoint;
    /**
     * Midpoint between a point just below the router centre and the top edge of the first node
     * icon, recomputed on each draw.
     */
    private Point linkToRouterPosition;
    private boolean isOnline;

    /**
     * Shared paint that the helpers switch between STROKE and FILL and recolour, so every drawing
     * step sets its own style and colour first.
     */
    private Paint paint;
    /**
     * Get when mesh node is clicked.
     */
    private OnMeshClickListener onMeshClickListener;

    /**
     * The inflation constructors only call super and leave the context, paint, bitmaps and items
     * unset.
     */
    public MeshNetworkView(Context context) {
        super(context);
    }

    public MeshNetworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeshNetworkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeshNetworkView(Context context, Application application, MeshItem[] meshItems, boolean[] areHealth, boolean isOnline) {
        super(context);
        // The context must be assigned before initBitmap, because from API 21 the icons are loaded
        // through it.
        this.context = context;
        this.application = application;
        this.meshItems = meshItems;
        this.isOnline = isOnline;
        initBitmap();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // Read only after initBitmap, since vbp_mesh is null until then.
        meshWidth = vbp_mesh.getWidth();
    }

    /**
     * Same setup as the constructor above, without the per-node boolean array.
     */
    public MeshNetworkView(Context context, Application application, MeshItem[] meshItems, boolean isOnline) {
        super(context);
        this.context = context;
        this.application = application;
        this.meshItems = meshItems;
        this.isOnline = isOnline;
        initBitmap();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        meshWidth = vbp_mesh.getWidth();
    }

    // API under 21 & above 21 have different method to load VectorDrawable, here is handle for it.
    private void initBitmap() {
        // Both branches leave vbp_mesh referring to the same bitmap as vbp_mesh_default, so
        // swapping vbp_mesh later does not change the default icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            vbp_mesh_default = BitmapFactory.decodeResource(getResources(), R.drawable.mesh_network_ic_mesh);
            vbp_mesh_connected = BitmapFactory.decodeResource(getResources(), R.drawable.mesh_network_ic_mesh_connected);
            vbp_mesh = vbp_mesh_default;
            vbp_router = BitmapFactory.decodeResource(getResources(), R.drawable.mesh_network_ic_router);
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.mesh_network_ic_mesh);
            Drawable drawableConnected = ContextCompat.getDrawable(context, R.drawable.mesh_network_ic_mesh_connected);

            // The cast requires these resources to load as VectorDrawable; any other drawable type
            // throws ClassCastException here.
            vbp_mesh_default = getBitmap((VectorDrawable) drawable);
            vbp_mesh_connected = getBitmap((VectorDrawable) drawableConnected);
            vbp_mesh = vbp_mesh_default;

            drawable = ContextCompat.getDrawable(context, R.drawable.mesh_network_ic_router);
            vbp_router = getBitmap((VectorDrawable) drawable);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap getBitmap(VectorDrawable vectorDrawable) {
        // Sized to the drawable's intrinsic size in pixels, with ARGB_8888 so the icon's
        // transparent areas stay transparent when drawn over the lines.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable's bounds start empty, so without setting them to the whole canvas nothing
        // would be rendered into the bitmap.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Paints in a fixed order so later layers cover earlier ones: white background, then the
     * router link and router, then the arcs between nodes, and the node icons last so their white
     * backings hide the line ends under them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw nothing if mesh items are not ready.
        if (meshItems == null || meshItems.length == 0)
            return;

        int mesh_num = meshItems.length;

        // A fresh array each pass keeps its length equal to the current item count, which
        // onTouchEvent depends on.
        meshNodeCenterPoint = new Point[mesh_num];

        canvas.drawARGB(255, 255, 255, 255);

        // here we use the standard height & width of router / mesh network background ic as a Ref.
        // with Ref, we could define the position of routers / mesh network respectively after the height & width are changed.
        Ref ref = new Ref(canvas.getHeight(), canvas.getHeight() * 63 / 50);

        // Use the Ref to draw the router.
        int standard_height = canvas.getHeight(), standard_width = standard_height * 63 / 50;
        // Integer division happens before the widening to float, so a canvas 1081 px wide gives a
        // centre x of 540.
        float mesh_centerX = canvas.getWidth() / 2;
        // Positions depend on the canvas height only, with the width used just for the horizontal
        // centre. For a height of 520 the router sits at y 20, and standard_width is 520*63/50 =
        // 655.
        routerCenterPoint = new Point((int) mesh_centerX, standard_height * 1 / 26);

        // The center points of mesh node are vary according to mesh_num, so we need define it case by case.
        // And again, we find out a Ref can help us with that.
        if (mesh_num == 1) {
            // A lone node goes low, at 19/26 of the height: y 380 for a height of 520.
            meshNodeCenterPoint[0] = new Point((int) mesh_centerX, standard_height * 19 / 26);
        } else if (mesh_num == 2) {
            // Two nodes are stacked on the centre line, at y 140 and y 380 for a height of 520.
            meshNodeCenterPoint[0] = new Point((int) mesh_centerX, standard_height * 7 / 26);
            meshNodeCenterPoint[1] = new Point((int) mesh_centerX, standard_height * 19 / 26);
        } else if (mesh_num == 3) {
            meshNodeCenterPoint[0] = new Point((int) mesh_centerX, standard_height * 7 / 26);
            // The lower pair sits standard_width*9/28 to each side of the centre. With
            // standard_width 655 that is 5895/28 = 210, giving x 330 and 750 for a centre of 540.
            meshNodeCenterPoint[1] = new Point((int) (mesh_centerX - standard_width * 9 / 28), standard_height * 19 / 26);
            meshNodeCenterPoint[2] = new Point((int) (mesh_centerX + standard_width * 9 / 28), standard_height * 19 / 26);
        } else if (mesh_num == 4) {
            meshNodeCenterPoint[0] = new Point((int) mesh_centerX, standard_height * 7 / 26);
            // A diamond shape: the side nodes at 18/26 (y 360), the middle one a little higher at
            // 15/26 (y 300), and the top one at y 140.
            meshNodeCenterPoint[1] = new Point((int) (mesh_centerX - standard_width * 9 / 28), standard_height * 18 / 26);
            meshNodeCenterPoint[2] = new Point((int) mesh_centerX, standard_height * 15 / 26);
            meshNodeCenterPoint[3] = new Point((int) (mesh_centerX + standard_width * 9 / 28), standard_height * 18 / 26);
        } else {
            // Five or more: the first node on top, the others spread evenly along one row below it.
            meshNodeCenterPoint[0] = new Point((int) mesh_centerX, standard_height * 7 / 26);
            // The row spans 9/14 of standard_width, evaluated left to right in ints: 655*9/14 =
            // 421. For five nodes the steps are 421*(i-1)/3, that is 0, 140, 280 and 421, so x is
            // 330, 470, 610 and 751. The divisor mesh_num - 2 is at least 3 here.
            for (int i = 1; i < mesh_num; i++)
                meshNodeCenterPoint[i] = new Point((int) (mesh_centerX - standard_width * 9 / 28 + standard_width * 9 / 14 * (i - 1) / (mesh_num - 2)), standard_height * 19 / 26);
        }

        // The router link is drawn before the router icon, so the icon and its white backing cover
        // the line's upper end.
        paint.setColor(Color.parseColor(ASKEY_GRAY_DARK));
        paint.setStrokeWidth(covertPx(2, context));
        canvas.drawLine(routerCenterPoint.x, routerCenterPoint.y, meshNodeCenterPoint[0].x, meshNodeCenterPoint[0].y, paint);
        drawRouterAtCenter(canvas, vbp_router, "Router", routerCenterPoint.x, routerCenterPoint.y, Color.parseColor(ASKEY_GRAY_DARK));
        linkToRouterPosition = getLinkToRouterPosition(routerCenterPoint, meshNodeCenterPoint[0], (int) mesh_centerX);

        // Draw the connecting line of Mesh network.
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(covertPx(2, context));
        paint.setColor(Color.parseColor(ASKEY_GRAY_DARK));
        // Left half of an ellipse whose top and bottom touch the two node centres. For height 520
        // the rect runs x 447..633 and y 140..380, and sweeping from 90 to 270 degrees (clockwise
        // from three o'clock) bows the line to the left.
        if (mesh_num == 2) {
            RectF rectF = new RectF(meshNodeCenterPoint[0].x - standard_width * 4 / 28,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[1].x + standard_width * 4 / 28,
                    meshNodeCenterPoint[1].y);
            canvas.drawArc(rectF, 90, 180, false, paint);
        } else if (mesh_num == 3) {
            // Ellipse centred on the lower nodes' height: x spans node 1 to node 2, and y runs
            // from the top node down by twice the vertical gap, so 140..620 for height 520. The
            // arc from 180 to 266 degrees climbs from node 1 to just short of the top node.
            RectF rectF = new RectF(meshNodeCenterPoint[1].x,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[2].x + (20 - 20),
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 180, 86, false, paint);

            rectF = new RectF(meshNodeCenterPoint[1].x + (20 - 20),
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[2].x,
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            // The mirror arc, from 274 to 360 degrees, runs from just right of the top node down
            // to node 2.
            canvas.drawArc(rectF, 274, 86, false, paint);

            // Bottom half (0 to 180 degrees) of a flat ellipse spanning y 300..420 for height 520,
            // linking the two lower nodes through a dip below them.
            rectF = new RectF(meshNodeCenterPoint[1].x,
                    meshNodeCenterPoint[1].y - standard_height * 4 / 26,
                    meshNodeCenterPoint[2].x,
                    meshNodeCenterPoint[2].y + standard_height * 2 / 26);
            canvas.drawArc(rectF, 0, 180, false, paint);
        } else if (mesh_num == 4) {
            // Same upper-left arc as the three-node case, here ending on side node 1: rect x
            // 330..750 and y 140..580 for height 520.
            RectF rectF = new RectF(meshNodeCenterPoint[1].x,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[3].x + (20 - 20),
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 180, 86, false, paint);

            // Top half (180 to 360) of an ellipse whose top edge is node 2's centre and whose
            // vertical centre is the side nodes' height, inset by a fifth of the icon width on
            // each side.
            rectF = new RectF(meshNodeCenterPoint[1].x + meshWidth / 5,
                    meshNodeCenterPoint[2].y,
                    meshNodeCenterPoint[3].x - meshWidth / 5,
                    meshNodeCenterPoint[3].y * 2 - meshNodeCenterPoint[2].y);
            canvas.drawArc(rectF, 180, 180, false, paint);

            rectF = new RectF(meshNodeCenterPoint[1].x + (20 - 20),
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[3].x,
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 274, 86, false, paint);

            // Left half-ellipse from the top node to the middle node, 93 px to each side of the
            // centre line for standard_width 655.
            rectF = new RectF(meshNodeCenterPoint[0].x - standard_width * 4 / 28,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[2].x + standard_width * 4 / 28,
                    meshNodeCenterPoint[2].y);
            canvas.drawArc(rectF, 90, 180, false, paint);

            // Bottom half of an ellipse spanning 3/26 of the height above and below the side nodes
            // (y 300..420 for height 520), inset by a quarter of the icon width.
            rectF = new RectF(meshNodeCenterPoint[1].x + meshWidth / 4,
                    meshNodeCenterPoint[1].y - standard_height * 3 / 26,
                    meshNodeCenterPoint[3].x - meshWidth / 4,
                    meshNodeCenterPoint[3].y + standard_height * 3 / 26);
            canvas.drawArc(rectF, 0, 180, false, paint);
        }

        // Nodes are drawn last so each icon's white backing covers the arc and line ends meeting
        // its centre.
        for (int i = 0; i < mesh_num; i++) {
            // Draw each mesh node, using the connected icon where the user is attached.
            if (meshItems[i].isUserConnected()) {
                drawMeshAtCenter(canvas, vbp_mesh_connected, meshItems[i], meshNodeCenterPoint[i].x, meshNodeCenterPoint[i].y, Color.parseColor(ASKEY_GRAY_DARK));
            } else {
                drawMeshAtCenter(canvas, vbp_mesh, meshItems[i], meshNodeCenterPoint[i].x, meshNodeCenterPoint[i].y, Color.parseColor(ASKEY_GRAY_DARK));
            }
        }
    }

    // Draws the connecting lines between the mesh nodes.
    private void drawConnectionsWithinMeshNetwork(Canvas canvas, int standard_width, int standard_height) {
        // Draw the connecting line of Mesh network.
        paint.setStyle(Paint.Style.STROKE);

        // Uses the centres stored by the latest onDraw, so it depends on a previous draw made with
        // the same number of items as meshItems holds now.
        paint.setStrokeWidth(covertPx(2, context));
        paint.setColor(Color.parseColor(ASKEY_GRAY_DARK));
        int mesh_num = meshItems.length;
        // The geometry matches the arc block in onDraw, case for case; any change to the layout
        // fractions has to be made in both places to keep them aligned.
        if (mesh_num == 2) {
            RectF rectF = new RectF(meshNodeCenterPoint[0].x - standard_width * 4 / 28,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[1].x + standard_width * 4 / 28,
                    meshNodeCenterPoint[1].y);
            canvas.drawArc(rectF, 90, 180, false, paint);
        } else if (mesh_num == 3) {
            RectF rectF = new RectF(meshNodeCenterPoint[1].x,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[2].x + (20 - 20),
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 180, 86, false, paint);

            rectF = new RectF(meshNodeCenterPoint[1].x + (20 - 20),
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[2].x,
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 274, 86, false, paint);

            rectF = new RectF(meshNodeCenterPoint[1].x,
                    meshNodeCenterPoint[1].y - standard_height * 4 / 26,
                    meshNodeCenterPoint[2].x,
                    meshNodeCenterPoint[2].y + standard_height * 2 / 26);
            canvas.drawArc(rectF, 0, 180, false, paint);
        } else if (mesh_num == 4) {
            RectF rectF = new RectF(meshNodeCenterPoint[1].x,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[3].x + (20 - 20),
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 180, 86, false, paint);

            // The arc height comes from node 3's y doubled minus node 2's y. With side nodes at
            // 360 and the middle node at 300, the rect runs y 300..420.
            rectF = new RectF(meshNodeCenterPoint[1].x + meshWidth / 5,
                    meshNodeCenterPoint[2].y,
                    meshNodeCenterPoint[3].x - meshWidth / 5,
                    meshNodeCenterPoint[3].y * 2 - meshNodeCenterPoint[2].y);
            canvas.drawArc(rectF, 180, 180, false, paint);

            rectF = new RectF(meshNodeCenterPoint[1].x + (20 - 20),
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[3].x,
                    meshNodeCenterPoint[1].y + (meshNodeCenterPoint[1].y - meshNodeCenterPoint[0].y));
            canvas.drawArc(rectF, 274, 86, false, paint);

            rectF = new RectF(meshNodeCenterPoint[0].x - standard_width * 4 / 28,
                    meshNodeCenterPoint[0].y,
                    meshNodeCenterPoint[2].x + standard_width * 4 / 28,
                    meshNodeCenterPoint[2].y);
            canvas.drawArc(rectF, 90, 180, false, paint);

            rectF = new RectF(meshNodeCenterPoint[1].x + meshWidth / 4,
                    meshNodeCenterPoint[1].y - standard_height * 3 / 26,
                    meshNodeCenterPoint[3].x - meshWidth / 4,
                    meshNodeCenterPoint[3].y + standard_height * 3 / 26);
            canvas.drawArc(rectF, 0, 180, false, paint);
        }
    }

    /**
     * Takes the midpoint of two heights: a point 16.34% of the router icon's height below its
     * centre, and the top edge of the given node icon. For router y 20 and height 60, y1 = 20 + 9
     * = 29; for node y 140 and icon height 64, y2 = 108; the result is (center_x, 68).
     */
    private Point getLinkToRouterPosition(Point routerCenterPoint, Point meshCenterPoint, int center_x) {
        double offsetYPercentage = 0.1634;
        int offsetY = (int) (vbp_router.getHeight() * offsetYPercentage);
        int link_position_x = center_x;
        int link_position_y1 = routerCenterPoint.y + offsetY;

        int link_position_y2 = meshCenterPoint.y - vbp_mesh.getHeight() / 2;

        int link_position_y = (link_position_y1 + link_position_y2) / 2;
        return new Point(link_position_x, link_position_y);
    }

    /**
     * @param items Update mesh info. Must update at UI thread.
     */
    public void updateMeshes(MeshItem[] items) {
        // Only the reference is replaced; the centres are rebuilt for the new length on the next
        // onDraw, which invalidate schedules.
        meshItems = items;
        invalidate();
    }

    public void updateOnlineState(boolean isOnline) {
        this.isOnline = isOnline;
        invalidate();
    }

    /**
     * Pairs a height with a width; onDraw builds one from the canvas height and 63/50 of that
     * height.
     */
    private class Ref {
        int h;
        int w;

        Ref(int height, int width) {
            h = height;
            w = width;
        }
    }

    /**
     * When mesh node is clicked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle only when mesh is not empty and has been drawn.
        if (meshItems == null || meshItems.length == 0 || meshNodeCenterPoint == null)
            return super.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();

        // Only the nodes that both the current items and the last draw's centres hold are tested.
        int i, mesh_num = Math.min(meshItems.length, meshNodeCenterPoint.length);
        // Only ACTION_DOWN runs the hit test. Returning true for down, move and up claims the
        // gesture so the later events keep arriving, while other actions such as cancel fall
        // through to View's handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // The first index whose circle contains the touch wins, and the break stops an
                // overlapping later node from firing as well.
                for (i = 0; i < mesh_num; i++) {
                    if (InRangeOfMesh(meshNodeCenterPoint[i], x, y)) {
                        // Without a listener the touch is still consumed.
                        if (onMeshClickListener != null)
                            onMeshClickListener.onMeshClick(this, i);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    private boolean InRangeOfMesh(Point MeshPoint, float x, float y) {
        // Compares squared distances, so no square root is needed. At 480 dpi the radius is 60 px:
        // an offset of (36, 48) gives 1296 + 2304 = 3600, which is not below 3600, so points
        // exactly on the edge miss.
        return (x - MeshPoint.x) * (x - MeshPoint.x) + (y - MeshPoint.y) * (y - MeshPoint.y) < (covertPx(20, context) * covertPx(20, context));
    }

    /**
     * Draw router's icon at center with name text.
     *
     * @param canvas      Must provide a valid canvas from View.onDraw()
     * @param routerIcon  Router's icon Bitmap
     * @param routerName  Router's name text. e.g. "Router".
     * @param cx          cx of center.
     * @param cy          cy of center.
     * @param routerColor Text color code of router name. e.g. Color.parseColor("#111111").
     * @return True if successfully drew, false otherwise.
     */
    private boolean drawRouterAtCenter(Canvas canvas, Bitmap routerIcon, String routerName,
                                       float cx, float cy, int routerColor) {
        // Returns false without drawing anything for a null icon or canvas, or for a negative
        // centre coordinate.
        if (routerIcon == null || canvas == null ||
                cx < 0 || cy < 0) {
            return false;
        }

        int router_width = routerIcon.getWidth();
        int router_height = routerIcon.getHeight();

        // The half width is computed in ints before the subtraction, so an icon 61 px wide is
        // offset by 30.
        float left = cx - router_width / 2;
        float top = cy - router_height / 2;

        // A white backing over the top three-fifths of the icon plus 1 dp paints over what lies
        // beneath, such as the end of the router link, before the icon is drawn.
        RectF rectF = new RectF(left, top,
                left + router_width, top + router_height * 3 / 5 + covertPx(1, context));

        // Leaves the shared paint on FILL; onDraw resets it to STROKE before the arcs.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rectF, paint);

        canvas.drawBitmap(routerIcon, left, top, null);

        // A separate text paint per call keeps the text settings out of the shared paint.
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(routerColor);

        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(covertPx(10, context));

        Rect rect = new Rect();
        textPaint.getTextBounds(routerName, 0, routerName.length(), rect);
        // The label starts at the icon's right edge plus 2 dp plus 10 px, with its baseline 3 dp
        // below the centre. For cx 540 and an icon 60 px wide at 480 dpi, x = 540 + 30 + 6 + 10 =
        // 586.
        canvas.drawText(routerName, cx + router_width / 2 + covertPx(2, context) + 10, cy + covertPx(3, context), textPaint);

        return true;
    }

    /**
     * Draw mesh's icon at center with name, devices, issue_number text.
     *
     * @param canvas      Must provide a valid canvas from View.onDraw()
     * @param meshIcon    Mesh's icon Bitmap.
     * @param meshItem    MeshItem
     * @param cx          cx of center.
     * @param cy          cy of center.
     * @param routerColor Text color code of mesh name and device count. e.g. Color.parseColor("#111111").
     * @return True if successfully drew, false otherwise.
     */
    private boolean drawMeshAtCenter(Canvas canvas, Bitmap meshIcon, MeshItem meshItem,
                                     float cx, float cy, int routerColor) {
        // Same guard as the router helper: nothing is drawn for a null icon or canvas, or for a
        // negative centre.
        if (meshIcon == null || canvas == null ||
                cx < 0 || cy < 0) {
            return false;
        }

        int mesh_width = meshIcon.getWidth();
        int mesh_height = meshIcon.getHeight();

        float left = cx - mesh_width / 2;
        float top = cy - mesh_height / 2;

        // The backing is narrowed by a fifth of the width on each side and runs from 1 dp below
        // the top to 5 dp above the bottom of the icon.
        RectF rectF = new RectF(left + mesh_width / 5, top + covertPx(1, context),
                left + mesh_width - mesh_width / 5, top + mesh_height - covertPx(5,
                        context));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rectF, paint);
        canvas.drawBitmap(meshIcon, left, top, null);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(routerColor);
        textPaint.setTextSize(covertPx(9, context));

        // Draw the Mesh name under the Mesh network background.
        Rect rect = new Rect();
        // The name is measured before the switch to bold, so its centring uses the regular width.
        // delta_h keeps the name's height for placing the device count line.
        textPaint.getTextBounds(meshItem.getName(), 0, meshItem.getName().length(), rect);
        int delta_h = rect.height();
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // The baseline sits 7 px plus half the icon height plus 10 dp below the centre: cy + 69
        // for an icon 64 px high at 480 dpi.
        canvas.drawText(meshItem.getName(), cx - rect.width() / 2, cy + 7 + mesh_height / 2 + covertPx(10, context), textPaint);

        // Draw the number of devices under Mesh network background.
        String deviceCountText = String.format(Locale.US, "%d devices", meshItem.getDeviceNumber());
        // Locale.US keeps the count in ASCII digits whatever the device locale. The reused rect
        // now holds this text's bounds, which centre the line.
        textPaint.getTextBounds(deviceCountText, 0, deviceCountText.length(), rect);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // The count line goes a further 5 px, 2 dp and the name's height below the name's
        // baseline.
        canvas.drawText(deviceCountText, cx - rect.width() / 2, cy + 12 + mesh_height / 2 + covertPx(12, context) + delta_h, textPaint);

        //Draw the issue icon to indicate the number of Mesh network issues
        if (meshItem.getIssueNumber() > 0) {

            // The badge is anchored a quarter of the icon width right of the centre, on the icon's
            // top edge.
            float is_numberX = cx + meshIcon.getWidth() / 4;
            float is_numberY = cy - meshIcon.getHeight() / 2;

            String is_number_str = String.valueOf(meshItem.getIssueNumber());

            // The white number is drawn on the red badge, using the same text paint as the labels
            // above.
            textPaint.setColor(Color.WHITE);
            textPaint.getTextBounds(is_number_str, 0, is_number_str.length(), rect);

            RectF is_rectF;

            // A count of 1 gets 4 dp of padding on the left and 8 dp on the right, against 5 and 7
            // for other counts. For a number 15 px wide and 21 px high at 480 dpi, the rect runs x
            // from X-12 to X+39 and y from Y-19 to Y+22.
            if (meshItem.getIssueNumber() == 1) {
                is_rectF = new RectF(is_numberX - covertPx(4, context),
                        is_numberY - rect.height() / 2 - covertPx(3, context),
                        is_numberX + rect.width() + covertPx(8, context),
                        is_numberY + rect.height() / 2 + covertPx(4, context));
            } else {
                is_rectF = new RectF(is_numberX - covertPx(5, context),
                        is_numberY - rect.height() / 2 - covertPx(3, context),
                        is_numberX + rect.width() + covertPx(7, context),
                        is_numberY + rect.height() / 2 + covertPx(4, context));
            }

            paint.setColor(Color.parseColor(ASKEY_RED));
            paint.setStyle(Paint.Style.FILL);

            // The corners use a 10 dp radius.
            canvas.drawRoundRect(is_rectF, covertPx(10, context), covertPx(10, context), paint);
            if (meshItem.getIssueNumber() == 1) {
                // For a count of 1 the baseline is set 1 dp lower than for other counts.
                canvas.drawText(is_number_str, is_numberX + covertPx(1, context), is_numberY + rect.height() / 2 + covertPx(1, context), textPaint);
            } else {
                canvas.drawText(is_number_str, is_numberX + covertPx(1, context), is_numberY + rect.height() / 2, textPaint);
            }

        }

        return true;
    }

    /**
     * Scales dp to px with integer arithmetic, which truncates: 20 at 480 dpi gives 60, and 10 at
     * 213 dpi gives 2130/160 = 13. If the display metrics are null or report no positive density,
     * num comes back unchanged.
     */
    public int covertPx(int num, Context context) {

        int px = num;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int dpi = -1;

        if (dm != null) {
            dpi = dm.densityDpi;
        }

        // Scale dp to px against the 160 dpi baseline.
        if (dpi > 0) {
            px = (px * dpi) / 160;
        }

        return px;
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks, but taps are still
     * consumed.
     */
    public void setOnMeshClickListener(OnMeshClickListener listener) {
        onMeshClickListener = listener;
    }

    /**
     * index is the tapped node's position in both meshItems and the centres from the last draw.
     */
    public interface OnMeshClickListener {
        void onMeshClick(View meshView, int index);
    }
}
