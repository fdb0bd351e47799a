package com.velvedex.smconfig.itm.core.snmp;

//////////////////////////////////////////////////////////////////////
//
// Class Definition for ASN Package.
//
// It defines the AsnType class.  AsnType is used by the AsnValue  class to
// specify which type of data the AsnValue is associated with.
//
//////////////////////////////////////////////////////////////////////


public class AsnType
   {
   /**
    * Private so the constants below are the only instances; each constant is a distinct object, so
    * types are compared with ==.
    */
   private AsnType() {}
		 // should never be instantiated

    /**
     * ASN Types
     * BER
     */
  static public final AsnType ASN_INVALID       = new AsnType();    // Invalid ASN Type
  static public final AsnType ASN_BOOLEAN       = new AsnType();    // BER Defined ASN Types
  static public final AsnType ASN_INTEGER       = new AsnType();
  static public final AsnType ASN_BITSTRING     = new AsnType();
  static public final AsnType ASN_STRING        = new AsnType();
  static public final AsnType ASN_NULL          = new AsnType();
  static public final AsnType ASN_OBJID         = new AsnType();
  static public final AsnType ASN_SEQUENCE      = new AsnType();
  static public final AsnType ASN_CONSTRUCTOR   = new AsnType();
  static public final AsnType ASN_CONTEXT       = new AsnType();    // Context Specific
  static public final AsnType ASN_PRIVATE       = new AsnType();    // Private Primitive (this is NOT the same as Context.)

  /**
   * SMI defined
   */
  static public final AsnType SNMP_IPADDR       = new AsnType();         //32 bit ip
  /**
   * SMI application types; like the BER types above, each is only an identity token, and the class
   * stores no tag number.
   */
  static public final AsnType SNMP_COUNTER      = new AsnType();    // 32 bit counter
  static public final AsnType SNMP_GAUGE        = new AsnType();    // 32 bit gauge
  static public final AsnType SNMP_TIMETICKS    = new AsnType();    // 100th of a second
  static public final AsnType SNMP_OPAQUE       = new AsnType();    // BER Encoded type
  static public final AsnType SNMP_NSAP         = new AsnType();
  static public final AsnType SNMP_COUNTER64    = new AsnType();    // 64 bit counters
  static public final AsnType SNMP_UINTEGER     = new AsnType();    // SMI Defined Unsigned 32 bit int.

   }
