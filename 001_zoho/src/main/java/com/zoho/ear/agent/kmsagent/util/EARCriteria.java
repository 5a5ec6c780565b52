/*
 * Holds one column filter (a column name, a value and a comparator) that the DB helpers turn into
 * a persistence-layer Criteria, passing the comparator's int code as the query operator.
 */
package com.zoho.ear.agent.kmsagent.util;

public class EARCriteria
{
	public enum Comparator
	{
		EQUAL(0),
		LESS_EQUAL(6),
		STARTS_WITH(10);

		private final int queryConstants;

		Comparator (int value)
		{
			queryConstants = value;
		}

		public int getqueryConstants ()
		{
			return this.queryConstants;
		}
	}

	private String column;
	private Object criteriaValue;
	private Comparator comparator;

	public EARCriteria ( String column, Object value, Comparator compartor)
	{
		this.column = column;
		this.criteriaValue = value;
		this.comparator = compartor;
	}

	public String getColumn ()
	{
		return this.column;
	}

	public Object getCriteriaValue ()
	{
		return this.criteriaValue;
	}

	public Comparator getComparator ()
	{
		return this.comparator;
	}

	/**
	 * Static shortcut for comparator.getqueryConstants(), so a null comparator throws
	 * NullPointerException here.
	 */
	public static int getComparatorValue ( Comparator comparator )
	{
		return comparator.getqueryConstants();
	}
}
