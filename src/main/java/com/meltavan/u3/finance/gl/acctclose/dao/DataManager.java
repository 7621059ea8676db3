/*
 * Runs parameterized SQL through the JdbcTemplate held by JdbcDaoSupport, so a DataSource or
 * template must be set before any call. Single-value and single-row reads return null or an empty
 * map instead of throwing when there is no row, so callers test for absence. More than one row
 * still throws.
 */
package com.meltavan.u3.finance.gl.acctclose.dao;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DataManager extends JdbcDaoSupport {

	public List queryForList(String sql, Object[] params){
		return this.getJdbcTemplate().queryForList(sql, params);
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List queryForList(String sql, Object[] params, Class elementType){
		return this.getJdbcTemplate().queryForList(sql, params, elementType);
	}
	
	/**
	 * True when the query returns at least one row; the row content is ignored.
	 */
	public boolean checkExist(String sql, Object[] params) {
		List li = this.getJdbcTemplate().queryForList(sql, params);
		if(li != null && (!li.isEmpty())) {
			return true;
		}
		return false;
	}
	
	public Map queryForMap(String sql, Object[] params){
		try{
			return this.getJdbcTemplate().queryForMap(sql, params);
		}catch(EmptyResultDataAccessException e){
			// No row gives an empty map, so callers that check size() > 0 need no try block.
			return new HashMap();
		}
	}
	
	/**
	 * insert, update and delete all make the same JdbcTemplate.update call; the names only show
	 * intent.
	 */
	public void insert(String sql, Object[] params){
		this.getJdbcTemplate().update(sql, params);
	}
	
	public void update(String sql, Object[] params){
		this.getJdbcTemplate().update(sql, params);
	}
	
	public void delete(String sql, Object[] params){
		this.getJdbcTemplate().update(sql, params);
	}

	public String queryForString(String sql, Object[] params) {
		try{
			return this.getJdbcTemplate().queryForObject(sql, params, String.class);
		}catch(EmptyResultDataAccessException e){
			return null;
		}
	}

	public Double queryForDouble(String sql, Object[] params) {
		try{
			return this.getJdbcTemplate().queryForObject(sql, params, Double.class);
		}catch(EmptyResultDataAccessException e){
			return null;
		}
	}
	
	public BigDecimal queryForBigDecimal(String sql, Object[] params) {
		try{
			return this.getJdbcTemplate().queryForObject(sql, params, BigDecimal.class);
		}catch(EmptyResultDataAccessException e){
			return null;
		}
	}
	
	/**
	 * True only when the single int is exactly 1, so a count of 2 gives false; an empty result is
	 * not caught here.
	 */
	public boolean checkIsOrNot(String sql, Object[] params) {
		if(this.getJdbcTemplate().queryForInt(sql, params) == 1) return true;
		return false;
	}

}
