package Sav.script;

// Slot holds one range-checked symbol value
class Slot {
    
    int value;
    
    // Create a slot from a numeric symbol code
    Slot(int value) {
        Cursor.checkRange(value);
        this.value=value;
    }
    
    // Return the slot number
    int getValue() {
        return value;
    }
}
