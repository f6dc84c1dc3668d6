package com.example.revision;

public final class R {

  private R() {
  }

  public static final class color {

    public static int background_light = 0x7f05001f;

    public static int black = 0x7f050022;

    public static int button_light_green = 0x7f050029;

    public static int button_light_yellow = 0x7f05002a;

    public static int card_stroke = 0x7f05002f;

    public static int chip_blue = 0x7f050034;

    public static int chip_blue_light = 0x7f050035;

    public static int header_overlay = 0x7f050064;

    public static int ic_arrow_updown_background = 0x7f050067;

    public static int ic_calc_add = 0x7f050068;

    public static int ic_calc_background = 0x7f050069;

    public static int ic_calc_minus = 0x7f05006a;

    public static int ic_calc_multi = 0x7f05006b;

    public static int ic_logo1_background = 0x7f05006c;

    public static int ic_logo_background = 0x7f05006d;

    public static int ic_search_background = 0x7f05006e;

    public static int ic_trash_background = 0x7f05006f;

    public static int menuitem_green = 0x7f0502a9;

    public static int menuitem_red = 0x7f0502aa;

    public static int purple_200 = 0x7f0502ec;

    public static int purple_500 = 0x7f0502ed;

    public static int purple_700 = 0x7f0502ee;

    public static int recheck_checked_bg = 0x7f0502ef;

    public static int recheck_existing_bg = 0x7f0502f0;

    public static int recheck_new_bg = 0x7f0502f1;

    public static int status_assigned_bg = 0x7f0502f8;

    public static int status_chip_bg = 0x7f0502f9;

    public static int status_chip_text = 0x7f0502fa;

    public static int status_completed_bg = 0x7f0502fb;

    public static int status_scan_bg = 0x7f0502fc;

    public static int status_started1_bg = 0x7f0502fd;

    public static int status_started_bg = 0x7f0502fe;

    public static int status_text = 0x7f0502ff;

    public static int surface_light = 0x7f050300;

    public static int surface_muted = 0x7f050301;

    public static int teal_200 = 0x7f050308;

    public static int teal_700 = 0x7f050309;

    public static int text_on_accent = 0x7f05030a;

    public static int text_primary = 0x7f05030b;

    public static int text_secondary = 0x7f05030c;

    public static int white = 0x7f05030f;

    private color() {
    }
  }

  public static final class drawable {

    public static int bg_chip_blue = 0x7f07007a;

    public static int bg_chip_blue_light = 0x7f07007b;

    public static int button_background = 0x7f070084;

    public static int button_background1 = 0x7f070085;

    public static int button_background2 = 0x7f070086;

    public static int button_background3 = 0x7f070087;

    public static int button_background4 = 0x7f070088;

    public static int ic_delete_red = 0x7f070097;

    public static int ic_launcher_background = 0x7f070099;

    public static int ic_launcher_foreground = 0x7f07009a;

    public static int spinner_border = 0x7f0700ec;

    private drawable() {
    }
  }

  public static final class id {

    public static int ScansRecheckFragment = 0x7f08000c;

    public static int action_ScansRecheckFragment_to_nomenclaturesFragment = 0x7f080031;

    public static int action_ScansRecheckFragment_to_recheckLocationsFragment = 0x7f080032;

    public static int action_allScans = 0x7f080033;

    public static int action_change_scanner = 0x7f08003b;

    public static int action_dashboard = 0x7f08003e;

    public static int action_delete_last_nr = 0x7f08003f;

    public static int action_delete_zeros = 0x7f080040;

    public static int action_editRecheckQuantityFragment_to_recheckLocationsFragment = 0x7f080042;

    public static int action_end_location = 0x7f080043;

    public static int action_fragmentMain_to_login = 0x7f080044;

    public static int action_locationsFragment_to_fragmentMain = 0x7f080046;

    public static int action_locationsFragment_to_login = 0x7f080047;

    public static int action_locationsFragment_to_recheckLocationsFragment = 0x7f080048;

    public static int action_locationsFragment_to_scanDemo = 0x7f080049;

    public static int action_locationsFragment_to_scanMain = 0x7f08004a;

    public static int action_locationsFragment_to_time_Dashboard_Fragment = 0x7f08004b;

    public static int action_login_to_main = 0x7f08004c;

    public static int action_main_to_locationsFragment = 0x7f08004d;

    public static int action_nomenclaturesFragment_to_ScansRecheckFragment = 0x7f080053;

    public static int action_nomenclaturesFragment_to_recheckLocationsFragment = 0x7f080054;

    public static int action_nomenclaturesFragment_to_scanDemo = 0x7f080055;

    public static int action_open_location = 0x7f080056;

    public static int action_recheckLocationsFragment_to_ScansRecheckFragment = 0x7f080057;

    public static int action_recheckLocationsFragment_to_editRecheckQuantityFragment = 0x7f080058;

    public static int action_recheckLocationsFragment_to_locationsFragment = 0x7f080059;

    public static int action_recheckLocationsFragment_to_nomenclaturesFragment = 0x7f08005a;

    public static int action_scanDemo_to_locationsFragment = 0x7f08005b;

    public static int action_scanDemo_to_nomenclaturesFragment = 0x7f08005c;

    public static int action_scanDemo_to_scanMain = 0x7f08005d;

    public static int action_scanDemo_to_scansFragment = 0x7f08005e;

    public static int action_scanMain_to_locationsFragment = 0x7f08005f;

    public static int barcodeEditText = 0x7f080072;

    public static int btn_minus = 0x7f08007a;

    public static int btn_minus1 = 0x7f08007b;

    public static int btn_plus = 0x7f08007c;

    public static int btn_plus1 = 0x7f08007d;

    public static int buttonAtsaukti = 0x7f08007e;

    public static int buttonBaigti = 0x7f08007f;

    public static int buttonClose = 0x7f080080;

    public static int buttonLogout = 0x7f080081;

    public static int buttonNe = 0x7f080082;

    public static int buttonNebaigti = 0x7f080083;

    public static int buttonQuitApp = 0x7f080085;

    public static int buttonQuitProject = 0x7f080086;

    public static int buttonTaip = 0x7f080087;

    public static int button_add = 0x7f080088;

    public static int button_delete = 0x7f080089;

    public static int button_edit = 0x7f08008a;

    public static int button_location = 0x7f08008b;

    public static int button_multiply = 0x7f08008c;

    public static int button_ok = 0x7f08008d;

    public static int button_patvirtinti = 0x7f08008e;

    public static int button_photo = 0x7f08008f;

    public static int button_project = 0x7f080090;

    public static int button_search = 0x7f080091;

    public static int button_subtract = 0x7f080092;

    public static int card_location = 0x7f080094;

    public static int codeEditText = 0x7f0800a4;

    public static int container_actions = 0x7f0800a9;

    public static int editRecheckQuantityFragment = 0x7f0800d1;

    public static int editTextLocation = 0x7f0800d2;

    public static int fragmentMain = 0x7f0800ec;

    public static int header_barcode = 0x7f0800f6;

    public static int header_container = 0x7f0800f7;

    public static int header_description = 0x7f0800f8;

    public static int header_item = 0x7f0800f9;

    public static int header_primary_row = 0x7f0800fa;

    public static int header_quantity = 0x7f0800fb;

    public static int header_shelf = 0x7f0800fc;

    public static int icon_calculator = 0x7f080104;

    public static int infoTextView1 = 0x7f08010c;

    public static int infoTextView2 = 0x7f08010d;

    public static int input_barcode = 0x7f08010e;

    public static int input_card = 0x7f08010f;

    public static int input_quantity = 0x7f080110;

    public static int input_quantity_layout = 0x7f080111;

    public static int input_value = 0x7f080112;

    public static int label_measure = 0x7f08011a;

    public static int label_pavadinimas = 0x7f08011b;

    public static int loadingProgressBar = 0x7f080126;

    public static int loading_overlay = 0x7f080127;

    public static int loading_spinner = 0x7f080128;

    public static int locationsFragment = 0x7f08012a;

    public static int login = 0x7f08012b;

    public static int loginInfo = 0x7f08012c;

    public static int logout = 0x7f08012d;

    public static int measureEditText = 0x7f080148;

    public static int menu_item_text = 0x7f080149;

    public static int nameEditText = 0x7f08016c;

    public static int nav_graph_xml = 0x7f08016e;

    public static int nav_host_fragment = 0x7f08016f;

    public static int nomenclaturesFragment = 0x7f08017a;

    public static int popupButton = 0x7f08019f;

    public static int quantityEditText = 0x7f0801a5;

    public static int recheckLocationsFragment = 0x7f0801a8;

    public static int recheck_scans = 0x7f0801a9;

    public static int recycler_locations = 0x7f0801ab;

    public static int recycler_nomenclatures = 0x7f0801ac;

    public static int recycler_projects = 0x7f0801ad;

    public static int recycler_scans = 0x7f0801ae;

    public static int scanDemo = 0x7f0801bc;

    public static int scanMain = 0x7f0801bd;

    public static int scansFragment = 0x7f0801be;

    public static int search_field = 0x7f0801ca;

    public static int search_field_container = 0x7f0801cb;

    public static int spinner_company = 0x7f0801e3;

    public static int spinner_employee = 0x7f0801e4;

    public static int spinner_shelf = 0x7f0801e5;

    public static int spinner_tool = 0x7f0801e6;

    public static int stats_card = 0x7f0801f6;

    public static int submit_button = 0x7f0801fb;

    public static int swipeRefreshLayout = 0x7f0801fc;

    public static int swipe_refresh = 0x7f0801fd;

    public static int switch_free_locations = 0x7f0801fe;

    public static int textView1_1 = 0x7f080214;

    public static int textView1_2 = 0x7f080215;

    public static int textView1_3 = 0x7f080216;

    public static int textView1_4 = 0x7f080217;

    public static int textView1_5 = 0x7f080218;

    public static int textView2_1 = 0x7f080219;

    public static int textView2_2 = 0x7f08021a;

    public static int textView2_3 = 0x7f08021b;

    public static int textView3 = 0x7f08021c;

    public static int textViewFree = 0x7f08021d;

    public static int textViewPause = 0x7f08021e;

    public static int textViewQuestion = 0x7f08021f;

    public static int textViewQuestion1 = 0x7f080220;

    public static int textViewQuestion5 = 0x7f080221;

    public static int textViewQuestionRecheck = 0x7f080222;

    public static int textViewTitle = 0x7f080223;

    public static int text_barcode = 0x7f080224;

    public static int text_code = 0x7f080225;

    public static int text_description = 0x7f080226;

    public static int text_footer = 0x7f080227;

    public static int text_quantity = 0x7f08022b;

    public static int text_shelf = 0x7f08022c;

    public static int text_status = 0x7f08022d;

    public static int time_Dashboard_Fragment = 0x7f080235;

    public static int titleTextView = 0x7f080238;

    public static int tv_barcode = 0x7f080246;

    public static int tv_code = 0x7f080247;

    public static int tv_description = 0x7f080248;

    public static int tv_difference = 0x7f080249;

    public static int tv_edit_quantity = 0x7f08024a;

    public static int tv_info = 0x7f08024b;

    public static int tv_label1 = 0x7f08024c;

    public static int tv_label2 = 0x7f08024d;

    public static int tv_label3 = 0x7f08024e;

    public static int tv_leftover = 0x7f08024f;

    public static int tv_location = 0x7f080250;

    public static int tv_measure = 0x7f080251;

    public static int tv_name = 0x7f080252;

    public static int tv_number = 0x7f080253;

    public static int tv_number1 = 0x7f080254;

    public static int tv_scan_info = 0x7f080255;

    public static int tv_total_quantity = 0x7f080256;

    private id() {
    }
  }

  public static final class layout {

    public static int activity_main = 0x7f0b001c;

    public static int fragment_edit_recheck_quantity = 0x7f0b002d;

    public static int fragment_locations = 0x7f0b002e;

    public static int fragment_login = 0x7f0b002f;

    public static int fragment_main = 0x7f0b0030;

    public static int fragment_nomenclatures = 0x7f0b0031;

    public static int fragment_recheck_locations = 0x7f0b0032;

    public static int fragment_scan = 0x7f0b0033;

    public static int fragment_scan_options = 0x7f0b0034;

    public static int fragment_scans = 0x7f0b0035;

    public static int fragment_scans_recheck = 0x7f0b0036;

    public static int fragment_scans_server = 0x7f0b0037;

    public static int fragment_time__dashboard_ = 0x7f0b0038;

    public static int item_dropdown_location = 0x7f0b003b;

    public static int item_edit_recheck_scan = 0x7f0b003c;

    public static int item_location = 0x7f0b003d;

    public static int item_nomenclature = 0x7f0b003e;

    public static int item_project = 0x7f0b003f;

    public static int item_recheck_location = 0x7f0b0040;

    public static int item_scan = 0x7f0b0041;

    public static int item_scan_detail = 0x7f0b0042;

    public static int item_scan_recheck = 0x7f0b0043;

    public static int menu_item_green = 0x7f0b0057;

    public static int menu_item_red = 0x7f0b0058;

    public static int popup_alert = 0x7f0b007f;

    public static int popup_back_locations = 0x7f0b0080;

    public static int popup_calculator = 0x7f0b0081;

    public static int popup_confirm = 0x7f0b0082;

    public static int popup_confirm_addloc = 0x7f0b0083;

    public static int popup_confirm_close = 0x7f0b0084;

    public static int popup_confirm_leave_project = 0x7f0b0085;

    public static int popup_confirm_login = 0x7f0b0086;

    public static int popup_confirm_recheck = 0x7f0b0087;

    public static int popup_edit_quantity = 0x7f0b0088;

    public static int popup_edit_quantity_recheck = 0x7f0b0089;

    public static int popup_endwork = 0x7f0b008a;

    public static int popup_new_nomenclature = 0x7f0b008b;

    private layout() {
    }
  }

  public static final class menu {

    public static int menu_location = 0x7f0d0000;

    public static int menu_locations = 0x7f0d0001;

    public static int menu_login = 0x7f0d0002;

    public static int menu_projects = 0x7f0d0003;

    public static int menu_scan_recheck = 0x7f0d0004;

    public static int menu_scans = 0x7f0d0005;

    private menu() {
    }
  }

  public static final class mipmap {

    public static int ic_arrow_updown = 0x7f0e0000;

    public static int ic_arrow_updown_foreground = 0x7f0e0001;

    public static int ic_arrow_updown_round = 0x7f0e0002;

    public static int ic_calc = 0x7f0e0003;

    public static int ic_calc_foreground = 0x7f0e0004;

    public static int ic_calc_round = 0x7f0e0005;

    public static int ic_launcher = 0x7f0e0006;

    public static int ic_launcher_background = 0x7f0e0007;

    public static int ic_launcher_foreground = 0x7f0e0008;

    public static int ic_launcher_round = 0x7f0e0009;

    public static int ic_logo = 0x7f0e000a;

    public static int ic_logo1 = 0x7f0e000b;

    public static int ic_logo1_foreground = 0x7f0e000c;

    public static int ic_logo1_round = 0x7f0e000d;

    public static int ic_logo_foreground = 0x7f0e000e;

    public static int ic_logo_round = 0x7f0e000f;

    public static int ic_search = 0x7f0e0010;

    public static int ic_search_foreground = 0x7f0e0011;

    public static int ic_search_round = 0x7f0e0012;

    public static int ic_trash = 0x7f0e0013;

    public static int ic_trash_foreground = 0x7f0e0014;

    public static int ic_trash_round = 0x7f0e0015;

    public static int ic_wallpaper1 = 0x7f0e0016;

    public static int ic_wallpaper1_background = 0x7f0e0017;

    public static int ic_wallpaper1_foreground = 0x7f0e0018;

    private mipmap() {
    }
  }

  public static final class navigation {

    public static int nav_graph = 0x7f0f0000;

    private navigation() {
    }
  }

  public static final class raw {

    public static int errorsound = 0x7f110000;

    public static int errorv3 = 0x7f110001;

    public static int maybach = 0x7f110002;

    private raw() {
    }
  }

  public static final class string {

    public static int app_name = 0x7f12001c;

    public static int delete = 0x7f12002f;

    public static int hello_blank_fragment = 0x7f120036;

    public static int recheck_status_new = 0x7f1200a5;

    private string() {
    }
  }

  public static final class style {

    public static int ButtonDisabled = 0x7f13011f;

    public static int ButtonEnabled = 0x7f130120;

    public static int CustomMenuSelected = 0x7f130124;

    public static int CustomMenuUnselected = 0x7f130125;

    public static int Theme_Revision = 0x7f130275;

    private style() {
    }
  }

  public static final class xml {

    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int file_paths = 0x7f150002;

    public static int network_security_config = 0x7f150003;

    private xml() {
    }
  }
}
