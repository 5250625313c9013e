package Sav.script;

// Marker of the classes that work with the symbol codes (56 ' ', 57 ':', 59 ';', 38 '#', ...)
interface Codes {
}
