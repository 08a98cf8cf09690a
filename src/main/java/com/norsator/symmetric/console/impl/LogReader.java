package com.norsator.symmetric.console.impl;

/**
 * A source of change rows; open is called before nextRow.
 */
public interface LogReader {
	/**
	* Open connections to the data store and prepare to process data. 
	* */
    void open();

	/**
	* Return the next row of data.
	* */
    DataObject nextRow();

	/**
	* Return the last SCN (system change number) that you processed.
	* */
    long getLastScn();

    void start();

    void stop();
}
