package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 0x7f04014d;
    public static int keylines = 0x7f040289;
    public static int layout_anchor = 0x7f040298;
    public static int layout_anchorGravity = 0x7f040299;
    public static int layout_behavior = 0x7f04029a;
    public static int layout_dodgeInsetEdges = 0x7f0402c7;
    public static int layout_insetEdge = 0x7f0402d0;
    public static int layout_keyline = 0x7f0402d1;
    public static int statusBarBackground = 0x7f04041b;
  }

  public static final class id {
    private id() {}

    public static int bottom = 0x7f09006d;
    public static int end = 0x7f0900ce;
    public static int left = 0x7f09011f;
    public static int none = 0x7f09017a;
    public static int right = 0x7f0901a9;
    public static int start = 0x7f0901fe;
    public static int top = 0x7f090236;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 0x7f130481;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] CoordinatorLayout = { 0x7f040289, 0x7f04041b };
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f040298, 0x7f040299, 0x7f04029a, 0x7f0402c7, 0x7f0402d0, 0x7f0402d1
    };
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
  }
}
