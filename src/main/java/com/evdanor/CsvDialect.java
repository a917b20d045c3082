package com.evdanor;

/**
 * Interface for defining rules for reading and writing CSV files.
 *
 */
public interface CsvDialect {

}
