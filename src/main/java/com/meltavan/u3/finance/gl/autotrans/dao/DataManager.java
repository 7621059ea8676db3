/*
 * Thin wrapper over the JdbcTemplate inherited from JdbcDaoSupport, so a data source must be set
 * before any call. Each method runs one parameterised statement. The single-value queries turn an
 * empty result into an empty map or null instead of an exception, while insert, update and delete
 * all run the same update call.
 */
package com.meltavan.u3.finance.gl.autotrans.dao;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DataManager extends JdbcDaoSupport {

	/**
	 * 查询返回列表
	 * @param sql
	 * @param args
	 */
	public List queryForList(String sql, Object[] args) {
		return this.getJdbcTemplate().queryForList(sql, args);
	}

	/**
	 * 查询返回列表
	 * @param sql
	 * @param args
	 * @param elementType
	 */
	public List queryForList(String sql, Object[] args, Class elementType) {
		// Spring's single-column form: each row must have exactly one column, which is converted
		// to elementType.
		return this.getJdbcTemplate().queryForList(sql, args, elementType);
	}


	/**
	 * True when the query returns at least one row; every matching row is fetched to decide.
	 */
	public boolean checkExist(String sql, Object[] args) {
		List res = this.getJdbcTemplate().queryForList(sql,args);
		if(null == res || res.isEmpty()) {
			return false;
		}
		return true;
	}

	public Map queryForMap(String sql, Object[] args) {

		try {
			// Zero rows gives an empty map; more than one row still throws.
			return this.getJdbcTemplate().queryForMap(sql,args);
		}catch (EmptyResultDataAccessException e) {
			return new HashMap();
		}
	}

	public void insert(String sql, Object[] args) {

		this.getJdbcTemplate().update(sql, args);
	}

	public void update(String sql, Object[] args) {

		this.getJdbcTemplate().update(sql, args);
	}

	public void delete(String sql, Object[] args) {

		this.getJdbcTemplate().update(sql, args);
	}

	public String queryForString(String sql, Object[] args) {
		try {
			return this.getJdbcTemplate().queryForObject(sql,args,String.class);
		}catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	public Double queryForDouble(String sql, Object[] args) {
		try {
			return this.getJdbcTemplate().queryForObject(sql,args,Double.class);
		}catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	public BigDecimal queryForBigDecimal(String sql, Object[] args) {
		try {
			return this.getJdbcTemplate().queryForObject(sql, args, BigDecimal.class);
		}catch(EmptyResultDataAccessException e) {
			return null;
		}
	}

	/*
	 * 查询1或者0
	 */
	public boolean checkIsOrNot(String sql, Object[] args) {
		// Only a value of exactly 1 gives true; 0, 2 or -1 all give false.
		int code = this.getJdbcTemplate().queryForInt(sql,args);
			if (code == 1) {
				return true;
			} else {

				return false;
			}

	}
}
