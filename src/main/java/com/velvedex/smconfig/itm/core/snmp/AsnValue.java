/*
 * Holds one ASN value tagged with an AsnType, kept in one of four fields: a Long number, an octet
 * list, a bit list or an ObjectId. Nothing ties the type to a field, so a reader must pick the
 * field that matches the type it finds. Octet strings are lists of Short, one element per octet,
 * and can be filled from or read as a Java string or an IPAddress.
 */
package com.velvedex.smconfig.itm.core.snmp;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.InvalidIPAddressException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ASN Value containing a specific type..
 *
 */
public class AsnValue
   {
  static final private long serialVersionUID = 1;
  private AsnType	    _type;
  private List<Short>	  _octStr;			// OCTET STRING
  private List<Boolean>	      _bits;
  private ObjectId	        _objid;
  private Long	         _val;

  public AsnValue()
     {}

  public AsnValue( AsnType type, Long val )
     {
     _type = type;
     _val = val;
     }

  public AsnValue( AsnType type )
     { _type = type; }

  public List getBits()
     { return _bits; }

  public void setBits( List<Boolean> bits )
     { _bits = bits; }

  /**
   * Replaces any earlier list with a fresh one holding the array's booleans in the same order; an
   * empty array gives an empty list.
   */
  public void setBits( boolean[] bits )
     {
     _bits = new ArrayList<Boolean>();
     for (int i=0;i<bits.length; i++)
	{
	_bits.add( Boolean.valueOf( bits[i]) );
	}
     }

  public ObjectId getObjid()
	   { return _objid; }

  public void setObjid( ObjectId objid )
	  { _objid = objid; }

  public List getOctStr()
     { return _octStr; }

  /**
   * Each stored short becomes one char of that code value, so octets 0 to 255 map to chars U+0000
   * to U+00FF; with no octet string set the result is an empty string.
   */
  public String getOctStrAsString()
  {
	StringBuffer sb = new StringBuffer();
	if ( _octStr != null )
	{
		for ( Iterator<Short> it = _octStr.iterator(); it.hasNext(); )
		{
			Short octet = it.next();
			sb.append( (char)octet.shortValue() );
		}
	}
     	return sb.toString();
  }

  /**
   * Replaces the octet list with one element per char, holding that char's UTF-16 code unit cast
   * to short.
   */
  public void setOctStrAsString(String str)
  {
	_octStr = new ArrayList<Short>();
	for (int i =0; i < str.length(); i++)
	{
		short x = (short) str.charAt(i);
		_octStr.add( new Short( x) );
	}
  }

  public void setOctStr( List<Short> octStr )
	   { _octStr = octStr; }

  public Long getVal()
	 { return _val; }

  public void setVal( Long val )
	 { _val = val; }

  public AsnType getType()
   { return _type; }

  public void setType( AsnType type )
   { _type = type; }

  /**
   * Builds the octet list from the address's hex text, two digits per octet, e.g. "c0a8" gives
   * 12*16+0 = 192, then 10*16+8 = 168; an odd-length hex text makes the second substring call
   * throw.
   */
  public void setIPAddress( IPAddress ip )
  {
  	String hexString = ip.toHexString();
	_octStr = new ArrayList<Short>();
	// each pair of hex digits becomes one octet
	for ( int j = 0, k = hexString.length(); j < k; j+=2 )
	{
		String first = hexString.substring(j,j+1);
		short one = (short) (Integer.parseInt( first, 16 ) );
		one = (short) (one * 16);
		String second = hexString.substring(j+1,j+2);
		one = (short) (one + (short) Integer.parseInt( second, 16 ) );
		
		_octStr.add( new Short( one ) );
	}
  }

  /**
   * Needs an octet string to be set first; each Short is cut to its low 8 bits, so 192 is stored
   * as byte -64 with the same bit pattern.
   */
  public IPAddress getOctetStringAsAddress()
    throws InvalidIPAddressException
  {
  	byte []res = new byte[ _octStr.size() ];
  	for ( int i=0; i < _octStr.size(); i++ )
  	{
		res[i] = _octStr.get(i).byteValue();
	}
	
	return IPAddress.getByAddress( res );
  }
}
