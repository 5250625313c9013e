package Sav.script;

// Marker of the classes that select the set of names a path denotes in a ScriptFile
interface Selector {
}
