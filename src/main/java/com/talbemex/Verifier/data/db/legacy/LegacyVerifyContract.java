/*
 * Names the tables and columns of the legacy database schema in three versions. Each nested class
 * implements BaseColumns and so also inherits the _ID and _COUNT names. Version 1 keeps a
 * watermark capture, a barcode capture and the resolve-service fields in one wide row. Version 2
 * keeps only timestamp, match status and service fields. Version 3 cuts the verify table down to
 * timestamp and match status and puts the service fields into a separate resolve table with a
 * code_id column.
 */
package com.talbemex.Verifier.data.db.legacy;

import android.provider.BaseColumns;

/**
 * Legacy database contracts.
 */
public class LegacyVerifyContract {

    /**
     * One row holds a watermark column group (dwm_) and a barcode column group (barcode_) side by
     * side.
     */
    public static final class V1_VerifyEntry implements BaseColumns {

        public static final String TABLE_NAME = "verify_table";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_DWM_CAMERA_CAPTURE_PATH = "dwm_camera_capture_path";
        public static final String COLUMN_DWM_PAYLOAD = "dwm_payload";
        public static final String COLUMN_DWM_GTIN = "dwm_gtin";
        public static final String COLUMN_DWM_PAYLOAD_TYPE = "dwm_payload_type";
        public static final String COLUMN_DWM_PAYLOAD_SUBTYPE = "dwm_payload_subtype";
        /**
         * Scale and rotation of the watermark capture, matching Code's scale and rotation values.
         */
        public static final String COLUMN_DWM_SCALE = "dwm_scale";
        public static final String COLUMN_DWM_ROTATION = "dwm_rotation";
        public static final String COLUMN_DWM_SERIAL_NUMBER = "dwm_serial_number";
        public static final String COLUMN_BARCODE_CAMERA_CAPTURE_PATH = "barcode_camera_capture_path";
        public static final String COLUMN_BARCODE_PAYLOAD = "barcode_payload";
        public static final String COLUMN_BARCODE_BARCODE_TYPE = "barcode_barcode_type";
        public static final String COLUMN_BARCODE_GTIN = "barcode_gtin";
        /**
         * Match status appears under the same column name in every verify table version.
         */
        public static final String COLUMN_MATCH_STATUS = "match_status";
        public static final String COLUMN_SYNCED = "synced";
        /**
         * These five service column names are identical in V2_VerifyEntry and V3_ResolveEntry.
         */
        public static final String COLUMN_DWM_SERVICE_TITLE = "dwm_service_title";
        public static final String COLUMN_DWM_SERVICE_SUBTITLE = "dwm_service_subtitle";
        public static final String COLUMN_DWM_SERVICE_DESCRIPTION = "dwm_service_description";
        public static final String COLUMN_DWM_SERVICE_URL = "dwm_service_url";
        public static final String COLUMN_DWM_SERVICE_IMG_PATH = "dwm_service_image_path";
    }

    /**
     * Uses V1's column names for the fields it keeps, under a new table name.
     */
    public static final class V2_VerifyEntry implements BaseColumns {

        public static final String TABLE_NAME = "verify_table_v2";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_MATCH_STATUS = "match_status";
        public static final String COLUMN_DWM_SERVICE_TITLE = "dwm_service_title";
        public static final String COLUMN_DWM_SERVICE_SUBTITLE = "dwm_service_subtitle";
        public static final String COLUMN_DWM_SERVICE_DESCRIPTION = "dwm_service_description";
        public static final String COLUMN_DWM_SERVICE_URL = "dwm_service_url";
        public static final String COLUMN_DWM_SERVICE_IMG_PATH = "dwm_service_image_path";
    }

    /**
     * No service columns here; in version 3 they are in V3_ResolveEntry.
     */
    public static final class V3_VerifyEntry implements BaseColumns {
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_MATCH_STATUS = "match_status";
        public static final String TABLE_NAME = "verify_table_v3";
    }

    /**
     * Holds the same five dwm_service_ columns as V2 plus code_id.
     */
    public static final class V3_ResolveEntry implements BaseColumns {
        public static final String TABLE_NAME = "resolve_table";
        public static final String COLUMN_CODE_ID = "code_id";
        public static final String COLUMN_DWM_SERVICE_TITLE = "dwm_service_title";
        public static final String COLUMN_DWM_SERVICE_SUBTITLE = "dwm_service_subtitle";
        public static final String COLUMN_DWM_SERVICE_DESCRIPTION = "dwm_service_description";
        public static final String COLUMN_DWM_SERVICE_URL = "dwm_service_url";
        public static final String COLUMN_DWM_SERVICE_IMG_PATH = "dwm_service_image_path";
    }
}
