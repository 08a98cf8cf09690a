/*
 * Registers named SQL statements for console users, roles, role privileges and per-user password
 * history, so a service can fetch each one by its key. Table names are written as $(name) tokens,
 * and the AbstractSqlMap base resolves them using the platform and table prefix given to the
 * constructor. Find statements are split into a select prefix that ends in a space and separate
 * where fragments. A caller joins one prefix with an exact or a like filter.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

public class ConsoleUserServiceSqlMap extends AbstractSqlMap {

	public ConsoleUserServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
		super(platform, tablePrefix);

		// The statement has 23 placeholders bound in the listed column order. It leaves out
		// otp_key, confirm_code and confirm_create_time, so a new row gets the column defaults for
		// those until an update sets them.
		putSql("insertConsoleUserSql", "insert into $(console_user) (first_name, last_name, email, hashed_password, salt, encrypt_meth, failed_logins, "
        		+ "user_id, auth_meth, user_role, last_login_time, last_login_ip_addr, last_login_node_id, last_update_time, last_update_by, "
        		+ "create_time, last_password_time, is_reset_required, is_glass_break_required, break_glass_start_time, break_glass_end_time, break_glass_user_id, enabled) "
                + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
		
		putSql("insertConsoleRoleSql",
        		"insert into $(console_role) (role_id, role_description, create_time, last_update_by, last_update_time, parent_role_id ) "
                        + "values(?,?,?,?,?,?) ");
		
		putSql("insertConsolePrivilegeSql",
        		"insert into $(console_role_privilege) (role_id, privilege_name, is_read, is_write ) "
                        + "values(?,?,?,?) ");
		
		// Bind the 24 set values first and user_id last, because the where parameter follows every
		// set placeholder.
		putSql("updateConsoleUserSql", "update $(console_user) set first_name=?, last_name=?, email=?, hashed_password=?, salt=?, encrypt_meth=?, failed_logins=?, "
        		+ "auth_meth=?, user_role=?, last_login_time=?, last_login_ip_addr=?, last_login_node_id=?, last_update_time=?, last_update_by=?, "
        		+ "last_password_time=?, otp_key=?, is_reset_required=?, confirm_code=?, confirm_create_time=?, is_glass_break_required=?, "
        		+ "break_glass_start_time=?, break_glass_end_time=?, break_glass_user_id=?, enabled=? where user_id=?");
		
		putSql("updateConsoleRoleSql", "update $(console_role) set role_description=?, last_update_time=?, last_update_by=?, parent_role_id=? where role_id=?");
		
		putSql("updateConsolePrivilegeSql", "update $(console_role_privilege) set is_read=?, is_write=? where role_id=? and privilege_name=?");
		
		// Writes only the three login fields, so recording a login leaves the rest of the user row
		// unchanged.
		putSql("loginConsoleUserSql", "update $(console_user) set last_login_time=?, last_login_ip_addr=?, last_login_node_id=? where user_id=?");
		
		putSql("deleteConsoleUserSql", "delete from $(console_user) where user_id=?");	
		
		putSql("deleteConsoleRoleSql", "delete from $(console_role) where role_id=?");
		
		// Filters only on role_id, so one call removes every privilege of that role.
		putSql("deleteConsolePrivilegeSql", "delete from $(console_role_privilege) where role_id=?");
		
		// The trailing space lets a where fragment such as findConsoleUserSqlWhere be appended
		// directly.
		putSql("findConsoleUserSqlPrefix", "select user_id, first_name, last_name, email, hashed_password, salt, encrypt_meth, failed_logins, auth_meth, user_role, last_login_time, "
        		 + "last_login_ip_addr, last_login_node_id, last_update_time, last_update_by, create_time, last_password_time, otp_key, "
        		 + "is_reset_required, confirm_code, confirm_create_time, is_glass_break_required, break_glass_start_time, "
        		 + "break_glass_end_time, break_glass_user_id, enabled from $(console_user) ");
		
		putSql("findConsoleRoleSqlPrefix", "select role_id, role_description, last_update_by, last_update_time, create_time, parent_role_id "
        		+ "from $(console_role) ");
		
		putSql("findConsolePrivilegeSqlPrefix", "select privilege_name, is_read, is_write, role_id from $(console_role_privilege) ");
        
        putSql("findConsolePrivilegeSqlWhere","where role_id=?");
        
        putSql("findConsoleUserSqlWhere", "where user_id=?");
        
        // The like filter has no wildcards of its own, so the caller must put any wildcards in the
        // bound value.
        putSql("findConsoleUserSqlWhereLike", "where user_id like ?"); 
        
        putSql("findConsoleRoleSqlWhere", "where role_id=?");
        
        putSql("findConsoleRoleSqlWhereLike","where role_id like ?");
        
        putSql("insertConsoleUserHistSql", "insert into $(console_user_hist) (hist_id, hashed_password, salt, encrypt_meth, user_id, auth_meth) values(?,?,?,?,?,?) ");
        
        // Matches on user_id alone, so it rewrites every history row that user has.
        putSql("updateConsoleUserHistSql", "update $(console_user_hist) set hist_id=?, hashed_password=?, salt=?, encrypt_meth=?, auth_meth=? where user_id=?");
        
        // Deletes the user's history rows with hist_id up to and including the cutoff. For
        // example, cutoff 5 removes ids 1 to 5 and keeps 6 and above.
        putSql("deleteConsoleUserHistCutoffSql", "delete from $(console_user_hist) where user_id=? and hist_id<=?");
        
        putSql("deleteConsoleUserHistSql", "delete from $(console_user_hist) where user_id=?");
        
        putSql("findConsoleUserHistSqlPrefix", "select hist_id, user_id, hashed_password, salt, encrypt_meth, auth_meth from $(console_user_hist) ");
        
        putSql("findConsoleUserHistSqlWhere", "where user_id=?");
        
        // Moves every user from one role id to another: the first parameter is the new id and the
        // second is the old id.
        putSql("updateConsoleUserRoleIdSql", "update $(console_user) set user_role=? where user_role=?");
        
        // Same new-then-old parameter order as the user role update, applied to every privilege
        // row of the old role.
        putSql("updateConsolePrivilegeRoleIdSql", "update $(console_role_privilege) set role_id=? where role_id=?");
	}

}
