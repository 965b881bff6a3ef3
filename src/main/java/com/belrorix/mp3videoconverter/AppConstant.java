/*
 * Gathers the app's shared constants into nested interfaces so every screen uses the same literal
 * values: intent-extra and preference keys, broadcast action names, request and result codes for
 * activity and permission round trips, and small value sets such as sharing platforms and sex
 * labels. Interface fields are implicitly public static final, so each value is a compile-time
 * constant and can serve as a switch case label. MainActivity and its permission proxy rely on
 * this to match request codes.
 */
package com.belrorix.mp3videoconverter;

/**
 * Description: 统一常量管理类
 *
 */
public class AppConstant {

    public interface PUSH {
        public interface KEY {
            String Data = "data";
            String Type = "type";
        }

        public interface TYPE {
            String Release = "a";
            String Channel = "c";
            String F = "f";
            String PICDETAIL = "d";
        }

    }

    /**
     * OK and RESULT_OK are both -1, and CANCEL and RESULT_CANCELED are both 0, matching Android's
     * Activity.RESULT_OK and RESULT_CANCELED. A resultCode from onActivityResult can therefore be
     * compared against either name. ERROR and RESULT_ERROR share the value 1.
     */
    public interface RESULT_CODE {
        int OK = -1;
        int ERROR = 1;

        int CANCEL = 0;

        int RESULT_OK = -1;

        int RESULT_ERROR = 1;

        int RESULT_CANCELED = 0;

    }

    /**
     * Request codes passed to startActivityForResult and to permission requests. They are listed
     * out of numeric order, but each value from 1 to 38 is used exactly once, so any of them can
     * share one switch without a duplicate case label. A new code should take an unused number
     * such as 39.
     */
    public interface REQUEST_CODE {
        // ==========ActivityResult=================
        int CAMERA = 1;
        int ALBUM = 2;
        int CROPPER = 3;
        int POST = 5;
        int UPDATE = 4;
        int ONLINE_BACKGROUND = 13;
        int SCEMCE_ALBUM = 14;
        int SCEMCE_ALBUM_EDIT = 15;
        int SPRAYGUN = 17;
        int BACKGROUND = 18;
        int BGCHANGE = 21;
        int GET_TAG = 23;
        int GET_TAG_2 = 24;
        int REPORT = 7;
        int BINDING = 9;
        int CHANNEL = 6;
        int AT2 = 16;
        int GOTOPHOTO = 25;
        int AT = 8;
        int NEW_PASSWORD = 27;
        int VIDEO_COVER = 29;
        int GET_VIDEO = 30;
        int INPUT_PASSWORD = 31;
        int MOVE_FOLDER_NAME = 32;
        int VIDEOPOST = 33;
        int CLASSIFICATION = 34;
        int LOGIN = 19;
        int PICEDIT = 10;
        int MOSAIC = 22;
        int STICKER = 11;
        int CONVERT = 37;
        int SELECT_VIDEO = 36;
        int OPENORCLOSED = 35;
        int POI = 28;
        int PUZZLE = 20;
        int STICKER_DETAIL = 12;
        int PHONE_BINDING = 26;
        /**
         * Used both to request WRITE_EXTERNAL_STORAGE and to route the grant or denial back
         * through MainActivity's permission proxy.
         */
        int REQUECT_CODE_SDCARD = 38;
    }

    /**
     * Holds no constants; KEY.URL is a separate string key and is unaffected by this interface.
     */
    public interface URL {

    }

    /**
     * String keys for intent extras and SharedConfig entries. Apart from IMPORT_VIDEO, whose value
     * is "PUSH_DATA", each value spells its own field name.
     */
    public interface KEY {
        String CLOSE_APP = "CLOSE_APP";

        String IS_FOLLOW = "IS_FOLLOW";

        String MESSAGE = "MESSAGE";
        String UID = "UID";
        String PID = "PID";

        String COMMENT_SHOWN = "COMMENT_SHOWN";

        String IS_COMMENT = "IS_COMMENT";

        /**
         * Counts qualifying launches toward MainActivity's rating prompt, which appears once this
         * reaches 3.
         */
        String COMMENT_INDEX = "COMMENT_INDEX";

        String ISCOMMITER = "ISCOMMITER";

        /**
         * MainActivity sets this to true when the user picks Rate Now; while this or ISCOMMITER is
         * true, the prompt is skipped.
         */
        String ISCOMMITERNEW = "ISCOMMITERNEW";

        String ISLOGIN = "ISLOGIN";

        String CANDELETE = "CANDELETE";
        String ENTITY_BEAN = "ENTITY_BEAN";
        String EMAIL = "EMAIL";
        String ISBINGDING = "ISBINGDING";
        String IS_GUIDE_COMMENT = "IS_GUIDE_COMMENT";
        String TIPNUM = "TIPNUM";


        String PHONE = "PHONE";
        String LIKESWITCH = "LIKESWITCH";
        String FOLLOWSWITCH = "FOLLOWSWITCH";
        String COMMENTSWITCH = "COMMENTSWITCH";
        String MENTIONSWITCH = "MENTIONSWITCH";
        String PASS_SWICH = "PASS_SWICH";
        String PASS_WORD = "PASS_WORD";
        String TOKEN = "TOKEN";
        String FANSCOUNT = "FANSCOUNT";
        String FOLLOWERCOUNT = "FOLLOWERCOUNT";
        String HEIGHT = "HEIGHT";
        String SEX = "SEX";
        String LIKECOUNT = "LIKECOUNT";
        String SHARE_COUNT = "SHARE_COUNT";
        String IMAGECOUNT = "IMAGECOUNT";
        String SIGNATURE = "SIGNATURE";
        String WEBSITE = "WEBSITE";
        String URL = "URL";
        String DATASTATISTICS = "DATASTATISTICS";
        String ISLIKE = "ISLIKE";
        String COMMENTSETTING = "COMMENTSETTING";
        String NICKNAME = "NICKNAME";
        String VERIFYCODE = "VERIFYCODE";
        String SENDCODETIME = "SENDCODETIME";
        String IS_SET_PASS = "IS_SET_PASS";
        String SET_PASSWORD = "SET_PASSWORD";
        String NEW_PASSWORD = "NEW_PASSWORD";
        String TITLE_TEXT = "TITLE_TEXT";
        String CALLBACK = "CALLBACK";
        String SELECTED_FOLDER = "SELECTED_FOLDER";
        String FOLDER_NAME = "FOLDER_NAME";
        String ITCODE = "ITCODE";
        String ENTRY = "ENTRY";
        String CURREUNT_ITEM = "CURREUNT_ITEM";
        String CLASS_NAME = "CLASS_NAME";
        String OPENORCLOSED = "OPENORCLOSED";
        String CLASSIFICATION = "CLASSIFICATION";
        String IS_HOME_TO_SETTING = "IS_HOME_TO_SETTING";
        String CID = "CID";

        String PATH = "PATH";

        String IMAGE_PATH = "IMAGE_PATH";

        String POSITION = "POSITION";
        String FILE_NAME = "FILE_NAME";
        String BACKGROUND = "BACKGROUND";
        String COVER = "COVER";
        String PUSH_DATA = "PUSH_DATA";
        String IMPORT_VIDEO = "PUSH_DATA";
        String PUSH_TYPE = "PUSH_TYPE";
        String IS_NOWIFI_LOADING = "IS_NOWIFI_LOADING";

        String IS_SHOW = "IS_SHOW";

        String AVATAR_PATH = "AVATAR_PATH";

        String AVATAR_UPLOAD_ERROR = "AVATAR_UPLOAD_ERROR";

        String SOURCE_URL = "SOURCE_URL";

        String DESCRIPTION = "DESCRIPTION";

        String RATING_UNLOCK = "RATING_UNLOCK";

        String IS_HOME = "IS_HOME";

        String DURATION = "DURATION";

        String WATERMARK_SELECTED = "WATERMARK_SELECTED";

        String VIDEO_PATH = "VIDEO_PATH";

        String WIDTH = "WIDTH";

        String FOLLOW = "FOLLOW";

        String IS_SHARE = "IS_SHARE";
    }

    public interface JSON {
        String Link = "Link";
        String NameSC = "NameSC";
        String ImageURL = "ImageURL";

    }

    /**
     * Values are the English words Male and Female, not single-letter codes.
     */
    public interface SEX {
        String MAN = "Male";
        String WOMAN = "Female";
    }

    public interface PLATFORM {
        String QQ = "qq";
        String WeChat = "wechat";
        String WeiBo = "weibo";
        String FaceBook = "facebook";
    }

    public interface ACTION {

        String REDDOT_SHOW = "REDDOT_SHOW";
        String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
        String FOLLOW_CHANGE = "FOLLOW_CHANGE";
        String LIKE_CHANGE = "LIKE_CHANGE";
        String RE_LOGIN = "RE_LOGIN";
        String UPDATE_TIP_NUMBER = "UPDATE_TIP_NUMBER";
        String CLEAR_OK = "CLEAR_OK";
        String DATA_REFRESH = "DATA_REFRESH";
        String STATISTICS = "STATISTICS";
        String URLIKE_REFRESH = "URLIKE_REFRESH";
        String DATA_LOADMORE = "DATA_LOADMORE";
        String UPLOAD_VIDEO = "UPLOAD_VIDEO";
    }

    /**
     * Integer codes 1 through 9, each distinct, so they can be told apart in one switch.
     */
    public interface WHAT {
        int COMPLETE = 1;
        int SUCCESS = 2;
        int FAILURE = 3;
        int ERROR = 4;
        int DELETED = 5;
        int IMPORTED = 6;
        int SAVE_ALUM = 7;
        int SOUNDCLOUD = 8;
        int UNDOWNLOAD = 9;

    }

}
