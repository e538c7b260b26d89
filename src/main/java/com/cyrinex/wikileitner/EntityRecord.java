/*
 * Holds one entity row read from a cursor, using boxed fields so that SQL NULL becomes Java null.
 * populateFromCursor fills only fields whose columns the cursor selected; other fields keep their
 * earlier values, so one record can be filled from partial queries. Content comes either from a
 * text column or from an encoded blob. The blob is transformed in place with the row id and
 * decoded as UTF-8.
 */
package com.cyrinex.wikileitner;

import android.database.Cursor;

import com.cyrinex.AppUtils2;

import java.io.UnsupportedEncodingException;

public class EntityRecord {

	/**
	 * Read from "_id". It is also passed to the content transform, so it is filled before
	 * EncodedContent is handled.
	 */
	public Integer rowId;
	public Long entityId;
	public Long parentId;
	public String title;
	public String modifiedTitle;
	public String content;
	public String modifiedContent;
	public String levelEntranceDate;
	/**
	 * ResetProgressClickListener sets this column and LevelEntranceDate to NULL on every row that
	 * has a level.
	 */
	public Integer currentLevel;
	public Integer version;
	public String status;
	public String creationDate;
	public String lastUpdate;
	public Integer downloadCount;
	public Integer childrenCount;
	public Integer changeCount;
	public Float rate;
	public String creatorName;
	public String modifierName;
	public Long requestId;
	public String requestStatus;
	public String replyDate;

	/**
	 * getColumnIndex returns -1 for a column the query did not select, and every guard below tests
	 * for that. The cursor must already be on a row.
	 */
	public static void populateFromCursor(EntityRecord rec, Cursor c) {
		int rowIdIndex = c.getColumnIndex("_id");
		int entityIdIndex = c.getColumnIndex("EntityId");
		int parentIdIndex = c.getColumnIndex("ParentId");
		int titleIndex = c.getColumnIndex("Title");
		int modifiedTitleIndex = c.getColumnIndex("ModifiedTitle");
		int contentIndex = c.getColumnIndex("Content");
		int encodedContentIndex = c.getColumnIndex("EncodedContent");
		int modifiedContentIndex = c.getColumnIndex("ModifiedContent");
		int levelEntranceDateIndex = c.getColumnIndex("LevelEntranceDate");
		int currentLevelIndex = c.getColumnIndex("CurrentLevel");
		int versionIndex = c.getColumnIndex("Version");
		int statusIndex = c.getColumnIndex("Status");
		int creationDateIndex = c.getColumnIndex("CreationDate");
		int lastUpdateIndex = c.getColumnIndex("LastUpdate");
		int downloadCountIndex = c.getColumnIndex("DownloadCount");
		int childrenCountIndex = c.getColumnIndex("ChildrenCount");
		int changeCountIndex = c.getColumnIndex("ChangeCount");
		int rateIndex = c.getColumnIndex("Rate");
		int creatorNameIndex = c.getColumnIndex("CreatorName");
		int modifierNameIndex = c.getColumnIndex("ModifierName");
		int requestIdIndex = c.getColumnIndex("RequestId");
		int requestStatusIndex = c.getColumnIndex("RequestStatus");
		int replyDateIndex = c.getColumnIndex("ReplyDate");

		if (rowIdIndex >= 0) {
			// getInt's result on a NULL column is implementation-defined, so isNull is checked
			// first to keep null as null.
			rec.rowId = c.isNull(rowIdIndex) ? null : c.getInt(rowIdIndex);
		}
		if (entityIdIndex >= 0) {
			rec.entityId = c.isNull(entityIdIndex) ? null : c
					.getLong(entityIdIndex);
		}
		if (parentIdIndex >= 0) {
			rec.parentId = c.isNull(parentIdIndex) ? null : c
					.getLong(parentIdIndex);
		}
		if (titleIndex >= 0) {
			rec.title = c.isNull(titleIndex) ? null : c.getString(titleIndex);
		}
		if (modifiedTitleIndex >= 0) {
			rec.modifiedTitle = c.isNull(modifiedTitleIndex) ? null : c
					.getString(modifiedTitleIndex);
		}
		if (contentIndex >= 0) {
			rec.content = c.isNull(contentIndex) ? null : c
					.getString(contentIndex);
		}
		// This runs after Content, so EncodedContent wins when both columns are selected, and a
		// SQL NULL here clears content.
		if (encodedContentIndex >= 0) {
			if (c.isNull(encodedContentIndex)) {
				rec.content = null;
			} else {
				// The blob is changed in place using rec.rowId and a length one less than the
				// array (9 for a 10-byte blob), and the same array is then decoded. Without an
				// "_id" column, rec.rowId keeps its earlier value.
				byte[] encodedData = c.getBlob(encodedContentIndex);
				AppUtils2.transformBytes(rec.rowId, encodedData,
						encodedData.length - 1);
				try {
					String decodedData = new String(encodedData, "utf-8");
					rec.content = decodedData;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		if (modifiedContentIndex >= 0) {
			rec.modifiedContent = c.isNull(modifiedContentIndex) ? null : c
					.getString(modifiedContentIndex);
		}
		if (levelEntranceDateIndex >= 0) {
			rec.levelEntranceDate = c.isNull(levelEntranceDateIndex) ? null : c
					.getString(levelEntranceDateIndex);
		}
		if (currentLevelIndex >= 0) {
			rec.currentLevel = c.isNull(currentLevelIndex) ? null : c
					.getInt(currentLevelIndex);
		}
		if (versionIndex >= 0) {
			rec.version = c.isNull(versionIndex) ? null
					: c.getInt(versionIndex);
		}
		if (statusIndex >= 0) {
			rec.status = c.isNull(statusIndex) ? null : c.getString(statusIndex);
		}
		if (creationDateIndex >= 0) {
			rec.creationDate = c.isNull(creationDateIndex) ? null : c
					.getString(creationDateIndex);
		}
		if (lastUpdateIndex >= 0) {
			rec.lastUpdate = c.isNull(lastUpdateIndex) ? null : c
					.getString(lastUpdateIndex);
		}
		if (downloadCountIndex >= 0) {
			rec.downloadCount = c.isNull(downloadCountIndex) ? null : c
					.getInt(downloadCountIndex);
		}
		if (childrenCountIndex >= 0) {
			rec.childrenCount = c.isNull(childrenCountIndex) ? null : c
					.getInt(childrenCountIndex);
		}
		if (changeCountIndex >= 0) {
			rec.changeCount = c.isNull(changeCountIndex) ? null : c
					.getInt(changeCountIndex);
		}
		if (rateIndex >= 0) {
			rec.rate = c.isNull(rateIndex) ? null : c.getFloat(rateIndex);
		}
		if (creatorNameIndex >= 0) {
			rec.creatorName = c.isNull(creatorNameIndex) ? null : c
					.getString(creatorNameIndex);
		}
		if (modifierNameIndex >= 0) {
			rec.modifierName = c.isNull(modifierNameIndex) ? null : c
					.getString(modifierNameIndex);
		}
		if (requestIdIndex >= 0) {
			rec.requestId = c.isNull(requestIdIndex) ? null : c
					.getLong(requestIdIndex);
		}
		if (requestStatusIndex >= 0) {
			rec.requestStatus = c.isNull(requestStatusIndex) ? null : c
					.getString(requestStatusIndex);
		}
		if (replyDateIndex >= 0) {
			rec.replyDate = c.isNull(replyDateIndex) ? null : c
					.getString(replyDateIndex);
		}
	}
}
