/*
 * Constant holder for icon references used by console UI components, with a private constructor.
 * One constant, REFRESH, is a Vaadin icon enum value. Every other constant is a root-relative
 * resource path string. Most are PNG files under /icons, the two logos sit under /images, and a
 * final group are SVG files.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.icon.VaadinIcon;

@SuppressWarnings("serial")
public final class IconPaths {

    /**
     * Private, so the class serves only as a namespace for its static constants.
     */
    private IconPaths() {
    }


    /**
     * Unlike the rest, this is a VaadinIcon enum value rather than a path string, so it cannot be
     * used where the other constants' String type is expected.
     */
    public static final VaadinIcon REFRESH = VaadinIcon.REFRESH;
    public static final String REFRESH_GRAY = "/icons/refresh-gray.png";
    public static final String JOBS_ICON = "/icons/jobs-icon.png";
    public static final String ACCEPT = "/icons/accept.png";
    public static final String FIND = "/icons/find.png";
    public static final String WAND = "/icons/wand.png";
    public static final String HELP = "/icons/help.png";
    public static final String LOGO = "/images/logo.png";
    /**
     * Several constants have a _DARK twin that points at a separate file: LOGO, LOCAL_CLIENT,
     * REMOTE_CLIENT, REPLACE, RECONNECT and DASHED_VS_SOLID.
     */
    public static final String LOGO_DARK = "/images/logo_dark.png";
    /**
     * GEAR resolves to the wrench image file, not a file named after a gear.
     */
    public static final String GEAR = "/icons/wrench.png";
    public static final String DOWNLOAD = "/icons/download.png";
    public static final String EXECUTE = "/icons/application_go.png";
    public static final String EXECUTE_SCRIPT = "/icons/script_go.png";
    public static final String RUN = "/icons/run.png";
    public static final String RUN_SCRIPT = "/icons/run_script.png";
    public static final String BULLET_GREEN = "/icons/bullet_green.png";
    public static final String BULLET_WHITE = "/icons/bullet_white.png";
    public static final String BULLET_RED = "/icons/bullet_red.png";
    public static final String BULLET_YELLOW = "/icons/bullet_yellow.png";
    public static final String EXCEL = "/icons/excel.png";
    /**
     * Names and file names differ here: ONLINE uses arrow_up.png and ERROR uses exclamation.png,
     * while WARN uses error.png. The file called error is therefore the warning icon.
     */
    public static final String ONLINE = "/icons/arrow_up.png";
    public static final String ERROR = "/icons/exclamation.png";
    public static final String TICK = "/icons/tick.png";
    public static final String WARN = "/icons/error.png";
    public static final String INFO = "/icons/information.png";
    public static final String ARROW_LEFT = "/icons/arrow_left.png";
    public static final String ARROW_RIGHT = "/icons/arrow_right.png";
    public static final String ARROW_LEFT_RIGHT = "/icons/arrow_left_right.png";
    public static final String TABLE = "/icons/table.png";
    public static final String TABLES = "/icons/table_multiple.png";
    public static final String TABLE_EDIT = "/icons/table_edit.png";
    public static final String DATABASE = "/icons/database.png";
    public static final String SERVER = "/icons/server.png";
    public static final String DEMO = "/icons/demo.png";
    public static final String SERVER2 = "/icons/master.png";
    public static final String FOLDER = "/icons/folder.png";
    public static final String FILE = "/icons/text.png";
    /**
     * CLIENT and REMOTE_CLIENT hold the same path, node.png, while REMOTE_CLIENT_DARK uses
     * node_dark.png. LOCAL_CLIENT has its own node-local image.
     */
    public static final String CLIENT = "/icons/node.png";
    public static final String LOCAL_CLIENT = "/icons/node-local.png";
    public static final String LOCAL_CLIENT_DARK = "/icons/node-local_dark.png";
    public static final String REMOTE_CLIENT = "/icons/node.png";
    public static final String REMOTE_CLIENT_DARK = "/icons/node_dark.png";
    public static final String REPLACE = "/icons/write.png";
    public static final String REPLACE_DARK = "/icons/write_dark.png";
    public static final String RECONNECT = "/icons/link.png";
    public static final String RECONNECT_DARK = "/icons/link_dark.png";
    public static final String BROKEN_LINK = "/icons/link_break.png";
    public static final String IMPORT = "/icons/import.png";
    public static final String EXPORT = "/icons/export.png";
    public static final String FILL = "/icons/fill.png";
    public static final String HISTORY = "/icons/history.png";
    public static final String NEW_WINDOW = "/icons/window.png";
    public static final String COMMIT = "/icons/commit.png";
    public static final String ROLLBACK = "/icons/rollback.png";
    public static final String HOURGLASS = "/icons/hourglass.png";
    public static final String SETTINGS = "/icons/settings.png";
    public static final String LOGOUT = "/icons/door_in.png";
    public static final String DASHED_VS_SOLID = "/icons/dashed_vs_solid.png";
    public static final String DASHED_VS_SOLID_DARK = "/icons/dashed_vs_solid_dark.png";
    /**
     * From here on, the constants point at SVG files rather than PNG.
     */
    public static final String INSIGHT = "/icons/insight.svg";
    public static final String CANVAS = "/icons/canvas.svg";
    public static final String DETAILS = "/icons/details.svg";
    public static final String DRAFT = "/icons/draft.svg";
    public static final String PENDING = "/icons/pending.svg";
    public static final String DATABASE_O = "/icons/database_o.svg";
    
}
