package kr.co.lanvivia.zultalks.market.model;

// SKELETON (issue 7 fills it)
public class Market {
	public String _id;
}
