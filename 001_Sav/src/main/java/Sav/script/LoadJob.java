package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.File;

// What a table-load command hands to ScriptLoader
class LoadJob {
    Expression step;       // the command; its statement holds the data that follow it
    Expression firstStep;  // the number of the key column, null for the first column
    DataList steps;        // the numbers of the other columns to load, empty for all
    File outputFile;       // the table file or folder as named, null for data in the script
    File baseDir;          // the same name, for the messages
    File outputBase;       // the table file or folder to read

    LoadJob(Expression step) {
        this.step = step;
        steps = new DataList();
    }
}
