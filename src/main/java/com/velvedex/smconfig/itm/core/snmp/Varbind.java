/*
 * Pairs an ObjectId with an AsnValue; both start null with the no-argument constructor, and the
 * constructor and setters keep the given objects rather than copies.
 */
package com.velvedex.smconfig.itm.core.snmp;

/**
 * Varbind.
 *
 * A variable binding (object id / value pair).
 */
public class Varbind
   {
   private ObjectId	_objectId = null;
   private AsnValue	_asnValue = null;

   public Varbind()
      {}

   public Varbind( ObjectId oid_, AsnValue val_ )
      {
      _objectId = oid_;
      _asnValue = val_;
      }

   public	void	setObjectId( ObjectId oid_ )
      { _objectId = oid_; }

   public	ObjectId	getObjectId()
      { return _objectId; }

   public	void	setAsnValue( AsnValue val_ )
      { _asnValue = val_; }

   public	AsnValue	getAsnValue()
      { return _asnValue; }

   /**
    * Lets a caller tell a binding that carries only an object id from one with a value.
    */
   public	boolean	hasAsnValue()
      { return _asnValue != null; }
   }
