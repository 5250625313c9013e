package Sav.Base.I;

/**
 * One text line split into trimmed fields at a delimiter.
 */
public class Row
{
  int count; //return of getCount()
  String[] value;
  char delimiter = ';';

  //Construct Row object from String
  public Row(String row)
  {
    // The delimiter is ';', as in the table files; an empty or null row leaves value null and
    // count 0.
    if(getCount(row, delimiter) == 0) return;
    value = new String[count];
    int begin = 0, end;
    for(int i=0; i<count; i++)
    {
      // The last field has no delimiter after it and takes the rest of the row.
      end = row.indexOf(delimiter, begin);
      if(end < 0) value[i] = row.substring(begin).trim();
      else value[i] = row.substring(begin, end).trim();
      begin = end+1;
    }
  }

  // Count the delimited fields of the row, store and return it
  int getCount(String row, char delimiter)
  {
    if(row == null || row.length() == 0) return 0;
    int i = 0;
    while(true)
    {
      // A row has one field more than delimiters, so "a,b,," with ',' gives 4.
      count++;
      i = row.indexOf(delimiter, i);
      if(i < 0) return count;
      i++;
    }
  }
}
