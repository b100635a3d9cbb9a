/*
 * Holds one article's ids together with its summary, link and credit strings. The constructor sets
 * all five fields and setters change each one afterwards.
 */
package com.teldatec.gamesfeed.util;

/**
 *
 * A data class for storing article data
 *
 */

public class ArticleData {
	private int articleId;
	private int gameId;
	private String articleSummary;
	private String articleLink;
	private String articleCredit;
	
	//simple constructor
	public ArticleData(int articleId, int gameId, String articleSummary, String articleLink, String articleCredit) {
		// Values are stored as given with no checks, so null strings and zero or negative ids pass
		// through unchanged to whoever reads them.
		this.articleId = articleId;
		this.gameId = gameId;
		this.articleSummary = articleSummary;
		this.articleLink = articleLink;
		this.articleCredit = articleCredit;
	}

	public String getArticleCredit() {
		return articleCredit;
	}

	public void setArticleCredit(String articleCredit) {
		this.articleCredit = articleCredit;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getArticleSummary() {
		return articleSummary;
	}

	public void setArticleSummary(String articleSummary) {
		this.articleSummary = articleSummary;
	}

	public String getArticleLink() {
		return articleLink;
	}

	public void setArticleLink(String articleLink) {
		this.articleLink = articleLink;
	}	
}
