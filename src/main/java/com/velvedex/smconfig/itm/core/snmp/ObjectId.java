package com.velvedex.smconfig.itm.core.snmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;


/**
 * An object identifier held as a list of long sub-identifiers. It orders element by element, and a
 * prefix sorts before any longer OID.
 */
public class ObjectId implements Comparator, Serializable, Comparable
   {
    static final private long serialVersionUID = 1;

  private List<Long> _list = new ArrayList<Long>();


  public ObjectId()     // empty, 0 length
     {}

  public ObjectId( String id )
     { setObjectId( id ); }

  public ObjectId( int[] id )
     {
     for (int i=0; i < id.length; i++)
        {
	_list.add( new Long( id[i] ) );
	}
     }

  public ObjectId( ObjectId oid )
     {
     int	numSubId = oid.size();
     for ( int i = 0; i < numSubId; i++ )
          {
          long subId = oid.getSubID( i );
          addSubID( subId );
          }
     }

  public ObjectId( ObjectId oid, long newSubId )
     {
     int	numSubId = oid.size();
     for ( int i = 0; i < numSubId; i++ )
        {
        long	subId = oid.getSubID( i );
        addSubID( subId );
        }
     addSubID( newSubId );
     }

  /**
   * Appends an OCTET STRING index after the base OID's sub-identifiers, e.g. "ab" adds .2.97.98.
   */
  public ObjectId( ObjectId oid, String str )  // for OCTET STRING
     {
     int	numSubId = oid.size();
     for ( int i = 0; i < numSubId; i++ )
        {
        long	subId = oid.getSubID( i );
        addSubID( subId );
        }
     addSubID( str.length() );  // first the string length
     for (int i=0; i < str.length(); i++ )
        addSubID( str.charAt( i ) );

     }

  /**
   * Copies sub-identifiers from start inclusive to end exclusive; an end past size() throws.
   */
  public ObjectId newObjectId( int start, int end )
     {
     ObjectId	ret = new ObjectId();
     for ( int i = start; i < end; i++ )
          {
          long subId = getSubID( i );
          ret.addSubID( subId );
          }
     return ret;
     }

  /**
   * getObjectId - Return the ObjectId as a String.
   *
   * @return	String
   */
  public String getObjectId()
     { return toString(); }


  /**
   * Set the ObjectId.
   *
   * @param id -
   *	Textual value to store
   *
   * @return	void
   */
  public void setObjectId(String id)
     {
     _list = new ArrayList<Long>();      // clear the previous
     if (id.length() == 0 )        // empty OID is valid
        return;

  	if (id.charAt(0) == '.')	// In case a leading '.' was used
     		id = id.substring(1);

     // Trailing empty parts are dropped by split, so "1.3." reads as .1.3, but "1..3" throws
     // NumberFormatException and leaves the parts parsed so far in the list.
     String[]	sarray = id.split("\\.");
     for ( int i = 0; i < sarray.length; i++ )
     	{
	long subid = Long.parseLong( sarray[i] );
	_list.add( new Long( subid ) );
	}
     }

  /**
   * Get the subId for a particular index in the ObjectId.
   *
   * @param index	Which subId to return
   *
   * @return	long
   */
  public long getSubID( int index )
     { return _list.get( index ).longValue(); }

  /**
   * Returns a copy with the last sub-identifier incremented, e.g. .1.3.6 gives .1.3.7; this object
   * is unchanged, and an empty OID throws.
   */
  public ObjectId getNext()
     {
     ObjectId clone = new ObjectId( this );
     long last = clone.getSubID( clone.size() - 1 );
     ++last;
     clone.setSubID( clone.size() - 1, last );
     return clone;
     }

  /**
   * Add a subId to the ObjectId.
   *
   * @param subId - SubId to add
   */
  public void addSubID(long subId)
     { _list.add( new Long( subId ) ); }

  public void removeSubID( int index )
     { _list.remove( index ); }

  /**
   * Get the number of subIds in the ObjectId.
   *
   * @return	int
   */
  public int size()
     { return _list.size(); }

  /**
   * Change a particular subId in the ObjectId.
   *
   * @param index	Which subId
   * @param newSubId	New Value
   *
   * @return	void
   */
  public void setSubID(int index, long newSubId)
     { _list.set( index, new Long( newSubId ) ); }

  public int compareTo( Object oid2 )
    { return compare( this, oid2 ); }

   /**
    * Compare this ObjectId with the first length subIds of another ObjectId.
    *
    * @param	length	number of subIds to compare
    * @param	oid2	ObjectId
    *
    * @return	0 if equal, -1 if this ObjectId is shorter than length,
    *		1 if oid2 is shorter than length
    */
  public int compareToLength( int length, ObjectId oid2 )
     {
     // Only oid2 is cut to length; this object is compared whole, so the result is 0 only when
     // this is exactly length long.
     if ( size() >= length)
        {
        if ( oid2.size() >= length)
           return compareTo( oid2.newObjectId( 0, length ) );
        else
           return 1; // sub2 length too short
        }
     else
        return -1;  // sub1 length too short
     }

  /**
   * Compare two ObjectIds.
   *
   * @param	oid1	ObjectId
   * @param	oid2	ObjectId
   *
   * @return	0 if equal
   *		also implements the compare(Object, Object) function of the interface Comparator
   */

  public int compare(Object oid1, Object oid2 )
     {
     // Both arguments must be ObjectIds, or the cast throws ClassCastException.
     ObjectId o1 = (ObjectId) oid1;
     ObjectId o2 = (ObjectId) oid2;

     int	i = 0;
     int sub1length = o1.size();
     int sub2length = o2.size();
     int length = (sub1length > sub2length) ? sub2length : sub1length;

     while ( i < length )
          {
	  // Comparing the values in each of the SubIDs at the same position in each ObjectId
          if ( ( o1.getSubID( i ) ) > ( o2.getSubID( i ) ) )
             return 1;
          else if ( ( o1.getSubID( i ) ) < ( o2.getSubID( i ) ) )
             return ( -1 );
          else
             i++;
          }
     // All shared positions are equal, so the shorter OID is a prefix and sorts first, e.g. .1.3
     // before .1.3.6.
     if ( sub1length > sub2length )
        return ( 1 );
     else if ( sub1length < sub2length )
        return ( -1 );
     else
        return ( 0 );
     }

  public boolean equals( Object obj )
     {
     if ( !(obj instanceof ObjectId) )
        return false;
     ObjectId	oid_obj = (ObjectId) obj;

     if ( obj == this )
	   return true;

     if ( !( obj instanceof ObjectId) )
	  return false;

     if ( oid_obj.size() != size() )
       return false;

     for ( int i = 0; i < oid_obj.size(); i++ )
	  if ( oid_obj.getSubID( i ) != getSubID( i ) )
                return false;
     return true;
     }

  /**
   * Consistent with equals, since equal sub-identifier lists give the same dotted string.
   */
  public int hashCode()
     { return toString().hashCode(); }


  // return just the whole Object ID, sans octet-string stuff.

  public String toString()
     {
     // Every sub-identifier gets a leading dot, e.g. .1.3.6; an empty OID gives an empty string.
     String result = new String();

     for ( int i = 0; i < size(); i++ )
	  {
	  result = result + "." + Long.toString( getSubID( i ) );
	  }

     return result;
     }

  public void append( ObjectId oid )
    {
    for (int i=0; i < oid.size(); i++)
      {
      _list.add( new Long( oid.getSubID( i ) ) );
      }
    }

  // for OHCTET STRING indexs
  public void append( String str )
    {
    // Same encoding as the (ObjectId, String) constructor: the length first, then each char code.
    _list.add( new Long( str.length() ) );
    for (int i=0; i < str.length(); i++)
      {
      _list.add( new Long( str.charAt(i) ) );
      }
    }

   }
