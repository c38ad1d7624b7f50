/*
 * Maps MySQL vendor error codes to constants that each carry a legacy state, a standard SQL state
 * and a flag marking errors caused by the submitted data. A caught SQLException goes through
 * valueOf(SQLException), which reads the vendor code and SQL state and hands them to valueOf(int,
 * String). That method first checks a few codes directly, then scans every constant by code and
 * falls back to ER_UNKNOWN. The constants hold only final fields, so lookups share no mutable
 * state.
 */
package com.renletro.utils.jdbc.error;

import java.sql.SQLException;

public enum MySQLError implements SQLError {

    /**
     * Fallback of valueOf when no constant's code matches; the code -1 is reached by the scan only
     * if a caller passes -1 itself.
     */
    ER_UNKNOWN(-1, "UNKOWN", "UNKNOWN"),
	
	/**
	 * Uses vendor code 0, so valueOf's scan matches it for any exception that reports code 0,
	 * whatever its SQL state.
	 */
	ER_MISSING_PARAM(0, "07001", "07001"),
	
	// ***************************************************************************************
	// *          MySQL Error Codes
	//
	//    The MySQL Error Constant has the following format: ER_[ErrorKey]                   *
	// ***************************************************************************************
	
	ER_DUP_KEY(1022, "S1000", "23000", true),
	ER_OUTOFMEMORY(1037, "S1001", "HY001"),
	ER_OUT_OF_SORTMEMORY(1038, "S1001", "HY001"),
	ER_CON_COUNT_ERROR(1040, "08004", "08004"),
	ER_BAD_HOST_ERROR(1042, "08004", "08S01"),
	ER_HANDSHAKE_ERROR(1043, "08004", "08S01"),
	ER_DBACCESS_DENIED_ERROR(1044, "S1000", "42000"),
	ER_ACCESS_DENIED_ERROR(1045, "28000", "28000"),
	ER_UNKNOWN_COM_ERROR(1047, "08S01", "HY000"),
	/**
	 * The trailing true selects the four-argument constructor and marks the error as caused by
	 * input data, such as constraint violations or truncation; constants without it get false.
	 */
	ER_NOT_NULL_CONTRAINT(1048, "23000", "23000", true),
	ER_TABLE_EXISTS_ERROR(1050, "S1000", "42S01"),
	ER_BAD_TABLE_ERROR(1051, "42S02", "42S02"),
	ER_NON_UNIQ_ERROR(1052, "S1000", "23000"),
	ER_SERVER_SHUTDOWN(1053, "S1000", "08S01"),
	ER_BAD_FIELD_ERROR(1054, "S0022", "42S22"),
	ER_WRONG_FIELD_WITH_GROUP(1055, "S1009", "42000"),
	ER_WRONG_GROUP_FIELD(1056, "S1009", "42000"),
	ER_WRONG_SUM_SELECT(1057, "S1009", "42000"),
	ER_WRONG_VALUE_COUNT(1058, "21S01", "21S01"),
	ER_TOO_LONG_IDENT(1059, "S1009", "42000"),
	ER_DUP_FIELDNAME(1060, "S1009", "42S21"),
	ER_DUP_KEYNAME(1061, "S1009", "42000"),
	/**
	 * The legacy state and SQL state can differ, as here: S1009 against 23000; callers choose
	 * which one to read through getLegacyState or getState.
	 */
	ER_DUP_ENTRY(1062, "S1009", "23000", true),
	ER_WRONG_FIELD_SPEC(1063, "S1009", "42000"),
	ER_PARSE_ERROR(1064, "42000", "42000"),
	ER_EMPTY_QUERY(1065, "42000", "42000"),
	ER_NONUNIQ_TABLE(1066, "S1009", "42000"),
	ER_INVALID_DEFAULT(1067, "S1009", "42000"),
	ER_MULTIPLE_PRI_KEY(1068, "S1009", "42000"),
	ER_TOO_MANY_KEYS(1069, "S1009", "42000"),
	ER_TOO_MANY_KEY_PARTS(1070, "S1009", "42000"),
	ER_TOO_LONG_KEY(1071, "S1009", "42000"),
	ER_KEY_COLUMN_DOES_NOT_EXITS(1072, "S1009", "42000"),
	ER_BLOB_USED_AS_KEY(1073, "S1009", "42000"),
	ER_TOO_BIG_FIELDLENGTH(1074, "S1009", "42000"),
	ER_WRONG_AUTO_KEY(1075, "S1009", "42000"),
	ER_FORCING_CLOSE(1080, "S1000", "08S01"),
	ER_IPSOCK_ERROR(1081, "08S01", "08S01"),
	ER_NO_SUCH_INDEX(1082, "S1009", "42S12"),
	ER_WRONG_FIELD_TERMINATORS(1083, "S1009", "42000"),
	ER_BLOBS_AND_NO_TERMINATED(1084, "S1009", "42000"),
	ER_CANT_REMOVE_ALL_FIELDS(1090, "S1000", "42000"),
	ER_CANT_DROP_FIELD_OR_KEY(1091, "S1000", "42000"),
	ER_BLOB_CANT_HAVE_DEFAULT(1101, "S1000", "42000"),
	ER_WRONG_DB_NAME(1102, "S1000", "42000"),
	ER_WRONG_TABLE_NAME(1103, "S1000", "42000"),
	ER_TOO_BIG_SELECT(1104, "S1000", "42000"),
	ER_UNKNOWN_PROCEDURE(1106, "S1000", "42000"),
	ER_WRONG_PARAMCOUNT_TO_PROCEDURE(1107, "S1000", "42000"),
	ER_UNKNOWN_TABLE(1109, "S1000", "42S02"),
	ER_FIELD_SPECIFIED_TWICE(1110, "S1000", "42000"),
	ER_UNSUPPORTED_EXTENSION(1112, "S1000", "42000"),
	ER_TABLE_MUST_HAVE_COLUMNS(1113, "S1000", "42000"),
	ER_UNKNOWN_CHARACTER_SET(1115, "S1000", "42000"),
	ER_TOO_BIG_ROWSIZE(1118, "S1000", "42000"),
	ER_WRONG_OUTER_JOIN(1120, "S1000", "42000"),
	ER_NULL_COLUMN_IN_INDEX(1121, "S1000", "42000"),
	ER_HOST_IS_BLOCKED(1129, "08004", "HY000"),
	ER_HOST_NOT_PRIVILEGED(1130, "08004", "HY000"),
	ER_PASSWORD_ANONYMOUS_USER(1131, "S1000", "42000"),
	ER_PASSWORD_NOT_ALLOWED(1132, "S1000", "42000"),
	ER_PASSWORD_NO_MATCH(1133, "S1000", "42000"),
	ER_WRONG_VALUE_COUNT_ON_ROW(1136, "S1000", "21S01"),
	ER_INVALID_USE_OF_NULL(1138, "S1000", "42000"),
	ER_REGEXP_ERROR(1139, "S1000", "42000"),
	ER_MIX_OF_GROUP_FUNC_AND_FIELDS(1140, "S1000", "42000"),
	ER_NONEXISTING_GRANT(1141, "S1000", "42000"),
	ER_TABLEACCESS_DENIED_ERROR(1142, "S1000", "42000"),
	ER_COLUMNACCESS_DENIED_ERROR(1143, "S1000", "42000"),
	ER_ILLEGAL_GRANT_FOR_TABLE(1144, "S1000", "42000"),
	ER_GRANT_WRONG_HOST_OR_USER(1145, "S1000", "42000"),
	ER_NO_SUCH_TABLE(1146, "S1000", "42S02"),
	ER_NONEXISTING_TABLE_GRANT(1147, "S1000", "42000"),
	ER_NOT_ALLOWED_COMMAND(1148, "S1000", "42000"),
	ER_SYNTAX_ERROR(1149, "S1000", "42000"),
	ER_ABORTING_CONNECTION(1152, "S1000", "08S01"),
	ER_NET_PACKET_TOO_LARGE(1153, "S1000", "08S01"),
	ER_NET_READ_ERROR_FROM_PIPE(1154, "S1000", "08S01"),
	ER_NET_FCNTL_ERROR(1155, "S1000", "08S01"),
	ER_NET_PACKETS_OUT_OF_ORDER(1156, "S1000", "08S01"),
	ER_NET_UNCOMPRESS_ERROR(1157, "S1000", "08S01"),
	ER_NET_READ_ERROR(1158, "S1000", "08S01"),
	ER_NET_READ_INTERRUPTED(1159, "S1000", "08S01"),
	ER_NET_ERROR_ON_WRITE(1160, "S1000", "08S01"),
	ER_NET_WRITE_INTERRUPTED(1161, "S1000", "08S01"),
	ER_TOO_LONG_STRING(1162, "S1000", "42000"),
	ER_TABLE_CANT_HANDLE_BLOB(1163, "S1000", "42000"),
	ER_TABLE_CANT_HANDLE_AUTO_INCREMENT(1164, "S1000", "42000"),
	ER_WRONG_COLUMN_NAME(1166, "S1000", "42000"),
	ER_WRONG_KEY_COLUMN(1167, "S1000", "42000"),
	ER_DUP_UNIQUE(1169, "S1000", "23000", true),
	ER_BLOB_KEY_WITHOUT_LENGTH(1170, "S1000", "42000"),
	ER_PRIMARY_CANT_HAVE_NULL(1171, "S1000", "42000", true),
	ER_TOO_MANY_ROWS(1172, "S1000", "42000"),
	ER_REQUIRES_PRIMARY_KEY(1173, "S1000", "42000"),
	ER_CHECK_NO_SUCH_TABLE(1177, "S1000", "42000"),
	ER_CHECK_NOT_IMPLEMENTED(1178, "S1000", "42000"),
	ER_CANT_DO_THIS_DURING_AN_TRANSACTION(1179, "S1000", "25000"),
	ER_NEW_ABORTING_CONNECTION(1184, "S1000", "08S01"),
	ER_MASTER_NET_READ(1189, "S1000", "08S01"),
	ER_MASTER_NET_WRITE(1190, "S1000", "08S01"),
	ER_TOO_MANY_USER_CONNECTIONS(1203, "S1000", "42000"),
	/**
	 * Lock wait timeout and deadlock share legacy state 41000 but differ in SQL state, 41000
	 * against 40001, so only getState tells them apart.
	 */
	ER_LOCK_WAIT_TIMEOUT(1205, "41000", "41000"),
	ER_READ_ONLY_TRANSACTION(1207, "S1000", "25000"),
	ER_NO_PERMISSION_TO_CREATE_USER(1211, "S1000", "42000"),
	ER_LOCK_DEADLOCK(1213, "41000", "40001"),
	ER_NO_REFERENCED_ROW(1216, "S1000", "23000", true),
	ER_ROW_IS_REFERENCED(1217, "S1000", "23000", true),
	ER_CONNECT_TO_MASTER(1218, "S1000", "08S01"),
	ER_WRONG_NUMBER_OF_COLUMNS_IN_SELECT(1222, "S1000", "21000"),
	ER_USER_LIMIT_REACHED(1226, "S1000", "42000"),
	ER_NO_DEFAULT(1230, "S1000", "42000"),
	ER_WRONG_VALUE_FOR_VAR(1231, "S1000", "42000"),
	ER_WRONG_TYPE_FOR_VAR(1232, "S1000", "42000"),
	ER_CANT_USE_OPTION_HERE(1234, "S1000", "42000"),
	ER_NOT_SUPPORTED_YET(1235, "S1000", "42000"),
	ER_WRONG_FK_DEF(1239, "S1000", "42000"),
	ER_OPERAND_COLUMNS(1241, "S1000", "21000"),
	ER_SUBQUERY_NO_1_ROW(1242, "S1000", "21000"),
	ER_ILLEGAL_REFERENCE(1247, "S1000", "42S22"),
	ER_DERIVED_MUST_HAVE_ALIAS(1248, "S1000", "42000"),
	/**
	 * Entries with SQL state 01000, here and from 1261 to 1265, belong to the warning class rather
	 * than to errors.
	 */
	ER_SELECT_REDUCED(1249, "S1000", "01000"),
	ER_TABLENAME_NOT_ALLOWED_HERE(1250, "S1000", "42000"),
	ER_NOT_SUPPORTED_AUTH_MODE(1251, "S1000", "08004"),
	ER_SPATIAL_CANT_HAVE_NULL(1252, "S1000", "42000"),
	ER_COLLATION_CHARSET_MISMATCH(1253, "S1000", "42000"),
	ER_WARN_TOO_FEW_RECORDS(1261, "S1000", "01000"),
	ER_WARN_TOO_MANY_RECORDS(1262, "S1000", "01000"),
	ER_WARN_NULL_TO_NOTNULL(1263, "S1000", "01000"),
	ER_WARN_DATA_OUT_OF_RANGE(1264, "S1000", "01000"),
	ER_WARN_DATA_TRUNCATED(1265, "S1000", "01000"),
	ER_WRONG_NAME_FOR_INDEX(1280, "S1000", "42000"),
	ER_WRONG_NAME_FOR_CATALOG(1281, "S1000", "42000"),
	ER_UNKNOWN_STORAGE_ENGINE(1286, "S1000", "42000"),
	ER_INVALID_TYPE_FOR_COLUMN(1366, "S1000", "HY000"),
	/**
	 * These three input-error codes close the list and are also resolved directly at the start of
	 * valueOf(int, String).
	 */
	ER_DATA_TRUNCATION(1406, "22001", "22001", true),
    ER_FOREIGN_KEY_DEPENDENCY(1451, "23000", "23000", true),
	ER_FOREIGN_KEY_CONSTRAINT(1452, "23000", "23000", true);
	
    
	/**
	 * True only for constants built with the four-argument constructor and a true argument; read
	 * through isInputError.
	 */
	private final boolean inputError;
    private final int code;
    /**
     * Legacy state returned by getLegacyState; kept apart from SQLState because many constants
     * carry different values in the two.
     */
    private final String xCode;
    private final String SQLState;
    
    /**
     * Three-argument form used by most constants; it fixes inputError to false.
     */
    MySQLError(int code, String xCode, String SQLState){
        this.code = code;
        this.xCode = xCode;
        this.SQLState = SQLState;
        this.inputError = false;
    }
    
    /**
     * Four-argument form for constants that need to state the input-error flag themselves.
     */
    MySQLError(int code, String xCode, String SQLState, boolean inputError){
        this.code = code;
        this.xCode = xCode;
        this.SQLState = SQLState;
        this.inputError = inputError;
    }

    /**
     * Vendor code as listed in the constants; -1 for ER_UNKNOWN and 0 for ER_MISSING_PARAM.
     */
    public int getErrorCode(){
        return this.code;
    }

    public String getLegacyState(){
        return this.xCode;
    }

    @Override
    public String getState(){
        return this.SQLState;
    }
    
    @Override
    public boolean isInputError(){
    	return this.inputError;
    }

    // Frequent codes are resolved directly; anything else falls back to a search by code.
    public static MySQLError valueOf(int code, String sqlState){
        // Each direct check returns the same constant the scan below would find, just without
        // walking the array; for example, 1062 yields ER_DUP_ENTRY at once.
        if(1406==code) return ER_DATA_TRUNCATION;
        
        if(1451==code) return ER_FOREIGN_KEY_DEPENDENCY;
        if(1452==code) return ER_FOREIGN_KEY_CONSTRAINT;

        if(1062==code) return ER_DUP_ENTRY;
        if(1048==code) return ER_NOT_NULL_CONTRAINT;
        
        // Returns ER_MISSING_PARAM for code 0 with state 07001 or 07002; with any other state,
        // code 0 still reaches the scan and matches the same constant.
        if(0==code && ("07001".equals(sqlState) || "07002".equals(sqlState)))
        	return ER_MISSING_PARAM;
        
        // values() returns a fresh array in declaration order, and the loop returns the first
        // constant with an equal code; for example, 1213 gives ER_LOCK_DEADLOCK.
        MySQLError[] values=MySQLError.values();
        for(int i=0;i<values.length;i++){
            if(code==values[i].code)
                return values[i];
        }
        // Any code without a constant, such as 9999, yields ER_UNKNOWN, so this method never
        // returns null.
        return ER_UNKNOWN;
    }

    public static MySQLError valueOf(SQLException se){
        // Passes the exception's vendor code and SQL state unchanged; a null exception throws
        // NullPointerException here.
        return valueOf(se.getErrorCode(), se.getSQLState());
    }
}
