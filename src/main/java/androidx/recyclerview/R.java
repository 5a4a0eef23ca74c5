package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130968881;
        public static int fastScrollHorizontalThumbDrawable = 2130968882;
        public static int fastScrollHorizontalTrackDrawable = 2130968883;
        public static int fastScrollVerticalThumbDrawable = 2130968884;
        public static int fastScrollVerticalTrackDrawable = 2130968885;
        public static int layoutManager = 2130968970;
        public static int recyclerViewStyle = 2130969130;
        public static int reverseLayout = 2130969132;
        public static int spanCount = 2130969164;
        public static int stackFromEnd = 2130969174;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165360;
        public static int fastscroll_margin = 2131165361;
        public static int fastscroll_minimum_range = 2131165362;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165391;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165392;
        public static int item_touch_helper_swipe_escape_velocity = 2131165393;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131362664;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968970, 2130969132, 2130969164, 2130969174};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
