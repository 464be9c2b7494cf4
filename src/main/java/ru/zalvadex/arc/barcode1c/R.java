package ru.zalvadex.arc.barcode1c;

public final class R {
  private R() {
  }

  public static final class array {
    public static int item_array = 0x7f030000;

    private array() {
    }
  }

  public static final class color {
    public static int black = 0x7f060021;

    public static int colorAccent = 0x7f060030;

    public static int colorPrimary = 0x7f060031;

    public static int colorPrimaryDark = 0x7f060032;

    public static int purple_200 = 0x7f0602de;

    public static int purple_500 = 0x7f0602df;

    public static int purple_700 = 0x7f0602e0;

    public static int teal_200 = 0x7f0602ed;

    public static int teal_700 = 0x7f0602ee;

    public static int violetBackground = 0x7f0602f1;

    public static int white = 0x7f0602f2;

    private color() {
    }
  }

  public static final class drawable {
    public static int download = 0x7f080086;

    public static int empty = 0x7f080087;

    public static int empty0 = 0x7f080088;

    public static int ic_launcher_background = 0x7f080093;

    public static int ic_launcher_foreground = 0x7f080094;

    public static int inetconnection = 0x7f08009d;

    public static int inetconnection0 = 0x7f08009e;

    public static int inetconnection1 = 0x7f08009f;

    public static int inetconnection10 = 0x7f0800a0;

    public static int inetconnection11 = 0x7f0800a1;

    public static int inetconnection12 = 0x7f0800a2;

    public static int inetconnection13 = 0x7f0800a3;

    public static int inetconnection14 = 0x7f0800a4;

    public static int inetconnection15 = 0x7f0800a5;

    public static int inetconnection16 = 0x7f0800a6;

    public static int inetconnection17 = 0x7f0800a7;

    public static int inetconnection18 = 0x7f0800a8;

    public static int inetconnection19 = 0x7f0800a9;

    public static int inetconnection2 = 0x7f0800aa;

    public static int inetconnection20 = 0x7f0800ab;

    public static int inetconnection21 = 0x7f0800ac;

    public static int inetconnection22 = 0x7f0800ad;

    public static int inetconnection23 = 0x7f0800ae;

    public static int inetconnection24 = 0x7f0800af;

    public static int inetconnection25 = 0x7f0800b0;

    public static int inetconnection26 = 0x7f0800b1;

    public static int inetconnection27 = 0x7f0800b2;

    public static int inetconnection28 = 0x7f0800b3;

    public static int inetconnection29 = 0x7f0800b4;

    public static int inetconnection3 = 0x7f0800b5;

    public static int inetconnection30 = 0x7f0800b6;

    public static int inetconnection31 = 0x7f0800b7;

    public static int inetconnection32 = 0x7f0800b8;

    public static int inetconnection33 = 0x7f0800b9;

    public static int inetconnection34 = 0x7f0800ba;

    public static int inetconnection35 = 0x7f0800bb;

    public static int inetconnection36 = 0x7f0800bc;

    public static int inetconnection37 = 0x7f0800bd;

    public static int inetconnection38 = 0x7f0800be;

    public static int inetconnection39 = 0x7f0800bf;

    public static int inetconnection4 = 0x7f0800c0;

    public static int inetconnection40 = 0x7f0800c1;

    public static int inetconnection41 = 0x7f0800c2;

    public static int inetconnection42 = 0x7f0800c3;

    public static int inetconnection43 = 0x7f0800c4;

    public static int inetconnection44 = 0x7f0800c5;

    public static int inetconnection45 = 0x7f0800c6;

    public static int inetconnection46 = 0x7f0800c7;

    public static int inetconnection5 = 0x7f0800c8;

    public static int inetconnection6 = 0x7f0800c9;

    public static int inetconnection7 = 0x7f0800ca;

    public static int inetconnection8 = 0x7f0800cb;

    public static int inetconnection9 = 0x7f0800cc;

    public static int list_divider = 0x7f0800cd;

    public static int minus = 0x7f0800e4;

    public static int oval_button = 0x7f080118;

    public static int upload = 0x7f08011c;

    private drawable() {
    }
  }

  public static final class id {
    public static int animationView = 0x7f09004f;

    public static int callCameraButton = 0x7f090066;

    public static int checksavebutton = 0x7f090075;

    public static int dynamic_table_layout = 0x7f0900ab;

    public static int findText = 0x7f0900c2;

    public static int fio = 0x7f0900c3;

    public static int imagefromcamera = 0x7f0900e5;

    public static int login = 0x7f0900fa;

    public static int main = 0x7f0900fc;

    public static int menuitem_clear_csv = 0x7f090117;

    public static int menuitem_csvupload = 0x7f090118;

    public static int menuitem_get_1c_data = 0x7f090119;

    public static int menuitem_login_passwd = 0x7f09011a;

    public static int menuitem_rm_foreign = 0x7f09011b;

    public static int menuitem_save = 0x7f09011c;

    public static int menuitem_scan = 0x7f09011d;

    public static int menuitem_select_fio = 0x7f09011e;

    public static int menuitem_statecolumnvisible = 0x7f09011f;

    public static int menuitem_stop_application = 0x7f090120;

    public static int menuitem_sync = 0x7f090121;

    public static int msg = 0x7f09012c;

    public static int msgfio = 0x7f09012d;

    public static int passwd = 0x7f090172;

    public static int places = 0x7f090179;

    public static int saveButton = 0x7f09018a;

    public static int scroll = 0x7f090190;

    public static int scrollfio = 0x7f090195;

    public static int spinnerTarget = 0x7f0901b4;

    public static int syncbutton = 0x7f0901cb;

    public static int tproducts = 0x7f0901f2;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_auth = 0x7f0c001c;

    public static int activity_get_1c_data = 0x7f0c001d;

    public static int activity_info = 0x7f0c001e;

    public static int activity_main = 0x7f0c001f;

    public static int activity_select_fio = 0x7f0c0020;

    public static int activity_sync = 0x7f0c0021;

    public static int activity_upload_scanned_data = 0x7f0c0022;

    public static int spinner_layout = 0x7f0c007a;

    private layout() {
    }
  }

  public static final class menu {
    public static int menu_main = 0x7f0e0000;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int action_server = 0x7f12001b;

    public static int app_name = 0x7f12001d;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Barcode1c = 0x7f130226;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int file_paths = 0x7f150002;

    private xml() {
    }
  }
}
