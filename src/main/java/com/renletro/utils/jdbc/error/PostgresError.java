/*
 * Maps the SQL state carried by a JDBC SQLException onto a fixed set of PostgreSQL error
 * constants. Each constant stores its state code and a flag saying whether the error stems from
 * bad input data. valueOf upper-cases the exception's state and scans every constant in
 * declaration order for an exact match. If none matches, it treats a numeric state equal to zero
 * as success and otherwise returns UNKNOWN_STATE. The enum's built-in name() satisfies the name()
 * method that SQLError declares.
 */
package com.renletro.utils.jdbc.error;

import com.renletro.utils.text.Strings;

import java.sql.SQLException;

/**
 * PostgreSQL SQL states.
 */
public enum PostgresError implements SQLError
{
    /**
     * This is the fallback that valueOf returns when no constant matches and the state is not a
     * numeric zero. Because it is declared first, the scan in valueOf compares against it before
     * any other constant.
     */
    UNKNOWN_STATE(""),
    /**
     * valueOf also returns this when a state is not an exact match but parses to the integer zero,
     * for example "0" or "0000".
     */
    SUCCESSFUL_COMPLETION("00000"),
    WARNING("01000"),
    DYNAMIC_RESULT_SETS_RETURNED("0100C"),
    IMPLICIT_ZERO_BIT_PADDING("01008"),
    NULL_VALUE_ELIMINATED_IN_SET_FUNCTION("01003"),
    PRIVILEGE_NOT_GRANTED("01007"),
    PRIVILEGE_NOT_REVOKED("01006"),
    WARN_STRING_DATA_TRUNCATION("01004"),
    DEPRECATED_FEATURE("01P01"),
    NO_DATA("02000"),
    NO_ADDITIONAL_DYNAMIC_RESULT_SETS_RETURNED("02001"),
    SQL_STATEMENT_NOT_YET_COMPLETE("03000"),
    CONNECTION_EXCEPTION("08000"),
    CONNECTION_DOES_NOT_EXIST("08003"),
    CONNECTION_FAILURE("08006"),
    SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION("08001"),
    SQLSERVER_REJECTED_ESTABLISHMENT_OF_SQLCONNECTION("08004"),
    TRANSACTION_RESOLUTION_UNKNOWN("08007"),
    PROTOCOL_VIOLATION("08P01"),
    TRIGGERED_ACTION_EXCEPTION("09000"),
    FEATURE_NOT_SUPPORTED("0A000"),
    INVALID_TRANSACTION_INITIATION("0B000"),
    LOCATOR_EXCEPTION("0F000"),
    INVALID_LOCATOR_SPECIFICATION("0F001"),
    INVALID_GRANTOR("0L000"),
    INVALID_GRANT_OPERATION("0LP01"),
    INVALID_ROLE_SPECIFICATION("0P000"),
    CASE_NOT_FOUND("20000"),
    CARDINALITY_VIOLATION("21000"),
    /**
     * Every constant from here through EXCLUSION_VIOLATION uses the two-argument constructor with
     * true, so only the data exception states (class 22) and the integrity constraint states
     * (class 23) report isInputError() as true.
     */
    DATA_EXCEPTION("22000",true),
    ARRAY_SUBSCRIPT_ERROR("2202E",true),
    CHARACTER_NOT_IN_REPERTOIRE("22021",true),
    DATETIME_FIELD_OVERFLOW("22008",true),
    DIVISION_BY_ZERO("22012",true),
    ERROR_IN_ASSIGNMENT("22005",true),
    ESCAPE_CHARACTER_CONFLICT("2200B",true),
    INDICATOR_OVERFLOW("22022",true),
    INTERVAL_FIELD_OVERFLOW("22015",true),
    INVALID_ARGUMENT_FOR_LOGARITHM("2201E",true),
    INVALID_ARGUMENT_FOR_NTILE_FUNCTION("22014",true),
    INVALID_ARGUMENT_FOR_NTH_VALUE_FUNCTION("22016",true),
    INVALID_ARGUMENT_FOR_POWER_FUNCTION("2201F",true),
    INVALID_ARGUMENT_FOR_WIDTH_BUCKET_FUNCTION("2201G",true),
    INVALID_CHARACTER_VALUE_FOR_CAST("22018",true),
    INVALID_DATETIME_FORMAT("22007",true),
    INVALID_ESCAPE_CHARACTER("22019",true),
    INVALID_ESCAPE_OCTET("2200D",true),
    INVALID_ESCAPE_SEQUENCE("22025",true),
    NONSTANDARD_USE_OF_ESCAPE_CHARACTER("22P06",true),
    INVALID_INDICATOR_PARAMETER_VALUE("22010",true), //Invalid indicator for parameter value;
    INVALID_PARAMETER_VALUE("22023",true),
    INVALID_REGULAR_EXPRESSION("2201B",true),
    INVALID_ROW_COUNT_IN_LIMIT_CLAUSE("2201W",true),
    INVALID_ROW_COUNT_IN_RESULT_OFFSET_CLAUSE("2201X",true),
    INVALID_TIME_ZONE_DISPLACEMENT_VALUE("22009",true),
    INVALID_USE_OF_ESCAPE_CHARACTER("2200C",true),
    MOST_SPECIFIC_TYPE_MISMATCH("2200G",true),
    NULL_VALUE_NOT_ALLOWED("22004",true),
    NULL_VALUE_NO_INDICATOR_PARAMETER("22002",true),
    NUMERIC_VALUE_OUT_OF_RANGE("22003",true),
    STRING_DATA_LENGTH_MISMATCH("22026",true),
    STRING_DATA_RIGHT_TRUNCATION("22001",true),
    SUBSTRING_ERROR("22011",true),
    TRIM_ERROR("22027",true),
    UNTERMINATED_C_STRING("22024",true),
    ZERO_LENGTH_CHARACTER_STRING("2200F",true),
    FLOATING_POINT_EXCEPTION("22P01",true),
    INVALID_TEXT_REPRESENTATION("22P02",true),
    INVALID_BINARY_REPRESENTATION("22P03",true),
    BAD_COPY_FILE_FORMAT("22P04",true),
    UNTRANSLATABLE_CHARACTER("22P05",true),
    NOT_AN_XML_DOCUMENT("2200L",true),
    INVALID_XML_DOCUMENT("2200M",true),
    INVALID_XML_CONTENT("2200N",true),
    INVALID_XML_COMMENT("2200S",true),
    INVALID_XML_PROCESSING_INSTRUCTION("2200T",true),
    /**
     * Constraint violations such as NOT_NULL_VIOLATION, FOREIGN_KEY_VIOLATION and UNIQUE_VIOLATION
     * are flagged as input errors along with the class 22 states above.
     */
    INTEGRITY_CONSTRAINT_VIOLATION("23000",true),
    RESTRICT_VIOLATION("23001",true),
    NOT_NULL_VIOLATION("23502",true),
    FOREIGN_KEY_VIOLATION("23503",true),
    UNIQUE_VIOLATION("23505",true),
    CHECK_VIOLATION("23514",true),
    EXCLUSION_VIOLATION("23P01",true),
    /**
     * From here to the end of the list, every constant uses the one-argument constructor, so each
     * reports isInputError() as false.
     */
    INVALID_CURSOR_STATE("24000"),
    INVALID_TRANSACTION_STATE("25000"),
    ACTIVE_SQL_TRANSACTION("25001"),
    BRANCH_TRANSACTION_ALREADY_ACTIVE("25002"),
    HELD_CURSOR_REQUIRES_SAME_ISOLATION_LEVEL("25008"),
    INAPPROPRIATE_ACCESS_MODE_FOR_BRANCH_TRANSACTION("25003"),
    INAPPROPRIATE_ISOLATION_LEVEL_FOR_BRANCH_TRANSACTION("25004"),
    NO_ACTIVE_SQL_TRANSACTION_FOR_BRANCH_TRANSACTION("25005"),
    READ_ONLY_SQL_TRANSACTION("25006"),
    SCHEMA_AND_DATA_STATEMENT_MIXING_NOT_SUPPORTED("25007"),
    NO_ACTIVE_SQL_TRANSACTION("25P01"),
    IN_FAILED_SQL_TRANSACTION("25P02"),
    INVALID_SQL_STATEMENT_NAME("26000"),
    TRIGGERED_DATA_CHANGE_VIOLATION("27000"),
    INVALID_AUTHORIZATION_SPECIFICATION("28000"),
    INVALID_PASSWORD("28P01"),
    DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST("2B000"),
    DEPENDENT_OBJECTS_STILL_EXIST("2BP01"),
    INVALID_TRANSACTION_TERMINATION("2D000"),
    SQL_ROUTINE_EXCEPTION("2F000"),
    FUNCTION_EXECUTED_NO_RETURN_STATEMENT("2F005"),
    MODIFYING_SQL_DATA_NOT_PERMITTED("2F002"),
    STATEMENT_NOT_ALLOWED_IN_FUNCTION_CALL("2F003"),
    READING_SQL_DATA_NOT_PERMITTED("2F004"),
    INVALID_CURSOR_NAME("34000"),
    EXTERNAL_ROUTINE_EXCEPTION("38000"),
    EXTERNAL_CONTAINING_SQL_NOT_PERMITTED("38001"),
    EXTERNAL_MODIFYING_SQL_DATA_NOT_PERMITTED("38002"),
    EXTERNAL_PROHIBITED_SQL_STATEMENT_ATTEMPTED("38003"),
    EXTERNAL_READING_SQL_DATA_NOT_PERMITTED("38004"),
    EXTERNAL_ROUTINE_INVOCATION_EXCEPTION("39000"),
    EXTERNAL_INVALID_SQLSTATE_RETURNED("39001"),
    EXTERNAL_NULL_VALUE_NOT_ALLOWED("39004"),
    EXTERNAL_TRIGGER_PROTOCOL_VIOLATED("39P01"),
    EXTERNAL_SRF_PROTOCOL_VIOLATED("39P02"),
    SAVEPOINT_EXCEPTION("3B000"),
    INVALID_SAVEPOINT_SPECIFICATION("3B001"),
    INVALID_CATALOG_NAME("3D000"),
    INVALID_SCHEMA_NAME("3F000"),
    TRANSACTION_ROLLBACK("40000"),
    TRANSACTION_INTEGRITY_CONSTRAINT_VIOLATION("40002"),
    SERIALIZATION_FAILURE("40001"),
    STATEMENT_COMPLETION_UNKNOWN("40003"),
    DEADLOCK_DETECTED("40P01"),
    SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION("42000"),
    SYNTAX_ERROR("42601"),
    INSUFFICIENT_PRIVILEGE("42501"),
    CANNOT_COERCE("42846"),
    GROUPING_ERROR("42803"),
    WINDOWING_ERROR("42P20"),
    INVALID_RECURSION("42P19"),
    INVALID_FOREIGN_KEY("42830"),
    INVALID_NAME("42602"),
    NAME_TOO_LONG("42622"),
    RESERVED_NAME("42939"),
    DATATYPE_MISMATCH("42804"),
    INDETERMINATE_DATATYPE("42P18"),
    COLLATION_MISMATCH("42P21"),
    INDETERMINATE_COLLATION("42P22"),
    WRONG_OBJECT_TYPE("42809"),
    UNDEFINED_COLUMN("42703"),
    UNDEFINED_FUNCTION("42883"),
    UNDEFINED_TABLE("42P01"),
    UNDEFINED_PARAMETER("42P02"),
    UNDEFINED_OBJECT("42704"),
    DUPLICATE_COLUMN("42701"),
    DUPLICATE_CURSOR("42P03"),
    DUPLICATE_DATABASE("42P04"),
    DUPLICATE_FUNCTION("42723"),
    DUPLICATE_PREPARED_STATEMENT("42P05"),
    DUPLICATE_SCHEMA("42P06"),
    DUPLICATE_TABLE("42P07"),
    DUPLICATE_ALIAS("42712"),
    DUPLICATE_OBJECT("42710"),
    AMBIGUOUS_COLUMN("42702"),
    AMBIGUOUS_FUNCTION("42725"),
    AMBIGUOUS_PARAMETER("42P08"),
    AMBIGUOUS_ALIAS("42P09"),
    INVALID_COLUMN_REFERENCE("42P10"),
    INVALID_COLUMN_DEFINITION("42611"),
    INVALID_CURSOR_DEFINITION("42P11"),
    INVALID_DATABASE_DEFINITION("42P12"),
    INVALID_FUNCTION_DEFINITION("42P13"),
    INVALID_PREPARED_STATEMENT_DEFINITION("42P14"),
    INVALID_SCHEMA_DEFINITION("42P15"),
    INVALID_TABLE_DEFINITION("42P16"),
    INVALID_OBJECT_DEFINITION("42P17"),
    WITH_CHECK_OPTION_VIOLATION("44000"),
    INSUFFICIENT_RESOURCES("53000"),
    DISK_FULL("53100"),
    OUT_OF_MEMORY("53200"),
    TOO_MANY_CONNECTIONS("53300"),
    PROGRAM_LIMIT_EXCEEDED("54000"),
    STATEMENT_TOO_COMPLEX("54001"),
    TOO_MANY_COLUMNS("54011"),
    TOO_MANY_ARGUMENTS("54023"),
    OBJECT_NOT_IN_PREREQUISITE_STATE("55000"),
    OBJECT_IN_USE("55006"),
    CANT_CHANGE_RUNTIME_PARAM("55P02"),
    LOCK_NOT_AVAILABLE("55P03"),
    OPERATOR_INTERVENTION("57000"),
    QUERY_CANCELED("57014"),
    ADMIN_SHUTDOWN("57P01"),
    CRASH_SHUTDOWN("57P02"),
    CANNOT_CONNECT_NOW("57P03"),
    DATABASE_DROPPED("57P04"),
    IO_ERROR("58030"),
    UNDEFINED_FILE("58P01"),
    DUPLICATE_FILE("58P02"),
    SYSTEM_ERROR("60000"),
    UNEXPECTED_ERROR("99999"),
    CONFIG_FILE_ERROR("F0000"),
    LOCK_FILE_EXISTS("F0001"),
    FDW_ERROR("HV000"),
    FDW_COLUMN_NAME_NOT_FOUND("HV005"),
    FDW_DYNAMIC_PARAMETER_VALUE_NEEDED("HV002"),
    FDW_FUNCTION_SEQUENCE_ERROR("HV010"),
    FDW_INCONSISTENT_DESCRIPTOR_INFORMATION("HV021"),
    FDW_INVALID_ATTRIBUTE_VALUE("HV024"),
    FDW_INVALID_COLUMN_NAME("HV007"),
    FDW_INVALID_COLUMN_NUMBER("HV008"),
    FDW_INVALID_DATA_TYPE("HV004"),
    FDW_INVALID_DATA_TYPE_DESCRIPTORS("HV006"),
    FDW_INVALID_DESCRIPTOR_FIELD_IDENTIFIER("HV091"),
    FDW_INVALID_HANDLE("HV00B"),
    FDW_INVALID_OPTION_INDEX("HV00C"),
    FDW_INVALID_OPTION_NAME("HV00D"),
    FDW_INVALID_STRING_LENGTH_OR_BUFFER_LENGTH("HV090"),
    FDW_INVALID_STRING_FORMAT("HV00A"),
    FDW_INVALID_USE_OF_NULL_POINTER("HV009"),
    FDW_TOO_MANY_HANDLES("HV014"),
    FDW_OUT_OF_MEMORY("HV001"),
    FDW_NO_SCHEMAS("HV00P"),
    FDW_OPTION_NAME_NOT_FOUND("HV00J"),
    FDW_REPLY_HANDLE("HV00K"),
    FDW_SCHEMA_NOT_FOUND("HV00Q"),
    FDW_TABLE_NOT_FOUND("HV00R"),
    FDW_UNABLE_TO_CREATE_EXECUTION("HV00L"),
    FDW_UNABLE_TO_CREATE_REPLY("HV00M"),
    FDW_UNABLE_TO_ESTABLISH_CONNECTION("HV00N"),
    PLPGSQL_ERROR("P0000"),
    RAISE_EXCEPTION("P0001"),
    NO_DATA_FOUND("P0002"),
    TOO_MANY_ROWS("P0003"),
    INTERNAL_ERROR("XX000"),
    DATA_CORRUPTED("XX001"),
    INDEX_CORRUPTED("XX002");

    /**
     * Fixed per constant at construction. It is true only for the class 22 and 23 states declared
     * with the two-argument constructor.
     */
    private final boolean inputError;
    /**
     * Compared with String.equals in valueOf, so the match is exact. The letters here are
     * upper-case, and valueOf upper-cases the incoming state so that a driver-reported "22p02"
     * still finds INVALID_TEXT_REPRESENTATION.
     */
    private final String state;

    /**
     * Used only by the class 22 and 23 constants, which all pass true.
     */
    PostgresError(String sqlState, boolean isInputError)
    {
        this.state = sqlState;
        this.inputError = isInputError;
    }

    /**
     * Used by every constant outside classes 22 and 23, leaving the input-error flag false.
     */
    PostgresError(String sqlState)
    {
        this.state = sqlState;
        this.inputError = false;
    }

    /**
     * Callers can use this to tell data problems from server, connection or transaction failures,
     * since only the class 22 and 23 constants return true.
     */
    @Override
    public boolean isInputError()
    {
        return inputError;
    }

    /**
     * Returns the code exactly as declared on the constant. It is not normalised at read time,
     * because every declared code already uses upper-case letters.
     */
    @Override
    public String getState() {
        return this.state;
    }


    /**
     * The exception must not be null, because ex.getSQLState() is called unconditionally. The
     * result is never null: it is either the first constant whose state equals the upper-cased SQL
     * state, SUCCESSFUL_COMPLETION for a numeric zero, or UNKNOWN_STATE.
     */
    public static PostgresError valueOf(SQLException ex)
    {
        // A null SQL state stays null rather than being upper-cased. Since String.equals(null) is
        // false, the loop below then finds no match and control moves on to the numeric check.
        final String state = (null != ex.getSQLState()) ? ex.getSQLState().toUpperCase() : null;
        // This is a linear scan, and values() returns a new array on each call, so each lookup
        // walks every constant. If two constants ever shared a state, the one declared earlier
        // would win.
        for (PostgresError possible : PostgresError.values()) {
            if (possible.getState().equals(state)) return possible;
        }

        // A numeric state equal to zero is treated as success.
        if (Strings.isNumber(state)) {
            // parseInt can still reject text that Strings.isNumber accepts, for example digits too
            // large for an int. Any exception from parsing is swallowed, and the method falls
            // through to UNKNOWN_STATE.
            try {
                int code = Integer.parseInt(state);
                // For example, "0000" misses the exact-match scan but parses to 0 and returns
                // SUCCESSFUL_COMPLETION. By contrast, "42" parses to 42, is not zero, and ends as
                // UNKNOWN_STATE.
                if (0 == code) return SUCCESSFUL_COMPLETION;
            } catch (Exception e) {
                // Just ignore and fall through
            }
        }

        // This is reached for unmatched non-numeric states, for non-zero numbers and when parsing
        // fails.
        return UNKNOWN_STATE;
    }

}
