package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.File;

// What a table-load command hands to ScriptLoader
class LoadJob {
    Expression command;    // the command; its statement holds the data that follow it
    Expression keyColumn;  // the number of the key column, null for the first column
    DataList columns;      // the numbers of the other columns to load, empty for all
    File namedFile;        // the table file or folder as named, null for data in the script
    File shownFile;        // the same name, for the messages
    File tableFile;        // the table file or folder to read

    LoadJob(Expression command) {
        this.command = command;
        // The other fields stay null until set; an empty column list means every column is loaded.
        columns = new DataList();
    }
}
