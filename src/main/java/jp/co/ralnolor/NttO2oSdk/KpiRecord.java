package jp.co.ralnolor.NttO2oSdk;

/**
 * KPIログ1件（kpi_table の1行）。
 */
class KpiRecord {
	int id;
	String eventTime;
	String code;
	String logData;
	String ppData;
}
