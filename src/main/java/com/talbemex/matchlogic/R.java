package com.talbemex.matchlogic;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int aimingView = 0x7f030026;
        public static final int centerOffsetVertical = 0x7f030084;
        public static final int enableTapToFocus = 0x7f030136;
        public static final int imageOnly = 0x7f0301aa;
        public static final int showAimingView = 0x7f0302d9;
        public static final int showDetectRegion = 0x7f0302dd;
        public static final int showHelpPrompts = 0x7f0302df;
        public static final int showSpinner = 0x7f0302e2;
        public static final int visualizerBelowHelp = 0x7f030398;
        public static final int visualizerLocation = 0x7f030399;
        public static final int visualizerType = 0x7f03039a;

        private attr() {
        }
    }

    public static final class color {
        public static final int dis_spinner = 0x7f050063;

        private color() {
        }
    }

    public static final class drawable {
        public static final int dis_mic = 0x7f070079;
        public static final int dis_viz_circle = 0x7f07007a;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bottomLeft = 0x7f080062;
        public static final int bottomRight = 0x7f080063;
        public static final int help_textview = 0x7f0800d1;
        public static final int microphone = 0x7f080111;
        public static final int none = 0x7f080143;
        public static final int topLeft = 0x7f0801eb;
        public static final int topRight = 0x7f0801ed;
        public static final int visualizer = 0x7f080204;
        public static final int viz_microphone = 0x7f080205;
        public static final int viz_wave = 0x7f080206;

        private id() {
        }
    }

    public static final class layout {
        public static final int help_prompts = 0x7f0b0037;
        public static final int visualizer_mic = 0x7f0b0090;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f100025;
        public static final int camera_kb_error = 0x7f100029;
        public static final int error_camera_text_already_open = 0x7f10005e;
        public static final int error_camera_text_configuration_failed = 0x7f10005f;
        public static final int error_camera_text_disconnected = 0x7f100060;
        public static final int error_camera_text_io_error = 0x7f100061;
        public static final int error_camera_text_no_camera = 0x7f100062;
        public static final int error_camera_text_permission_error = 0x7f100063;
        public static final int error_camera_text_unknown = 0x7f100064;
        public static final int error_camera_title_already_open = 0x7f100065;
        public static final int error_camera_title_configuration_failed = 0x7f100066;
        public static final int error_camera_title_disconnected = 0x7f100067;
        public static final int error_camera_title_general_error = 0x7f100068;
        public static final int error_camera_title_io_error = 0x7f100069;
        public static final int error_camera_title_no_camera = 0x7f10006a;
        public static final int error_camera_title_permission_error = 0x7f10006b;
        public static final int error_camera_title_unknown = 0x7f10006c;
        public static final int error_dis_text_already_initialized = 0x7f10006d;
        public static final int error_dis_text_already_released = 0x7f10006e;
        public static final int error_dis_text_invalid_license = 0x7f10006f;
        public static final int error_dis_text_no_camera = 0x7f100070;
        public static final int error_dis_text_resolve = 0x7f100071;
        public static final int error_dis_title_already_initialized = 0x7f100072;
        public static final int error_dis_title_already_released = 0x7f100073;
        public static final int error_dis_title_audio = 0x7f100074;
        public static final int error_dis_title_camera_exception = 0x7f100075;
        public static final int error_dis_title_capture = 0x7f100076;
        public static final int error_dis_title_invalid_license = 0x7f100077;
        public static final int error_dis_title_no_camera = 0x7f100078;
        public static final int error_dis_title_reader = 0x7f100079;
        public static final int error_dis_title_resolve = 0x7f10007a;
        public static final int error_dms_invalid_key = 0x7f10007b;
        public static final int error_dms_reader_audio_unsupported_audio_config = 0x7f10007c;
        public static final int error_dms_reader_image_alloc_failed = 0x7f10007d;
        public static final int error_dms_reader_image_talbemex_required = 0x7f10007e;
        public static final int error_dms_reader_image_unsupported_bitmap_format = 0x7f10007f;
        public static final int error_dms_reader_image_unsupported_read_type = 0x7f100080;
        public static final int error_dms_reader_image_wrong_bitmap_format = 0x7f100081;
        public static final int error_dms_reader_internal = 0x7f100082;
        public static final int error_dms_reader_invalid_image_region = 0x7f100083;
        public static final int error_dms_reader_invalid_option = 0x7f100084;
        public static final int error_dms_reader_invalid_parameter = 0x7f100085;
        public static final int error_dms_reader_invalid_symbology = 0x7f100086;
        public static final int error_dms_reader_missing_detection_type = 0x7f100087;
        public static final int error_dms_reader_missing_listener = 0x7f100088;
        public static final int error_dms_reader_missing_module = 0x7f100089;
        public static final int error_dms_reader_missing_module_audio = 0x7f10008a;
        public static final int error_dms_reader_missing_module_barcode = 0x7f10008b;
        public static final int error_dms_reader_missing_module_watermark = 0x7f10008c;
        public static final int error_dms_reader_no_valid_symbology = 0x7f10008d;
        public static final int error_dms_reader_not_initialized = 0x7f10008e;
        public static final int error_dms_resolver_bad_credentials = 0x7f10008f;
        public static final int error_dms_resolver_invalid_response = 0x7f100090;
        public static final int error_dms_resolver_network = 0x7f100091;
        public static final int error_dms_resolver_no_listener = 0x7f100092;
        public static final int error_dms_resolver_not_started = 0x7f100093;
        public static final int error_dms_resolver_unsupported_resolver = 0x7f100094;
        public static final int error_dms_resolver_unsupported_symbology = 0x7f100095;
        public static final int error_success = 0x7f100098;
        public static final int exception_no_talbemex_reader = 0x7f10009a;
        public static final int image_view = 0x7f1000a8;
        public static final int prompt_distance = 0x7f100106;
        public static final int prompt_focus = 0x7f100107;
        public static final int prompt_light = 0x7f100108;
        public static final int title_expanded_fresh = 0x7f100115;
        public static final int title_giai = 0x7f100116;
        public static final int title_smart_label = 0x7f100117;

        private string() {
        }
    }

    public static final class styleable {
        public static final int DMSDetectorView_aimingView = 0;
        public static final int DMSDetectorView_centerOffsetVertical = 1;
        public static final int DMSDetectorView_enableTapToFocus = 2;
        public static final int DMSDetectorView_imageOnly = 3;
        public static final int DMSDetectorView_showAimingView = 4;
        public static final int DMSDetectorView_showDetectRegion = 5;
        public static final int DMSDetectorView_showHelpPrompts = 6;
        public static final int DMSDetectorView_showSpinner = 7;
        public static final int DMSDetectorView_visualizerBelowHelp = 8;
        public static final int DMSDetectorView_visualizerLocation = 9;
        public static final int DMSDetectorView_visualizerType = 10;
        public static final int[] DMSDetectorView = {0x7f030026, 0x7f030084, 0x7f030136, 0x7f0301aa, 0x7f0302d9,
            0x7f0302dd, 0x7f0302df, 0x7f0302e2, 0x7f030398, 0x7f030399, 0x7f03039a};

        private styleable() {
        }
    }
}
