package com.evdanor;

/**
 * Default implementation of the CsvDialect interface.
 * 
 */
public class DefaultCsvDialect implements CsvDialect {

}
