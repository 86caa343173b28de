/*
 * Runs the player's piece: a blocking tabbed menu for attributes or a shop, consumables, equipment
 * and skills, plus per-tick key and touch handling, HUD drawing, the defeat penalty and skill
 * casting. All state lives in the inherited values bytes and coords shorts: 24 inventory slots of
 * six bytes from values[46], eight skill id/level pairs from values[26], and 1-based hotkeys in
 * values[24] and values[25]. open() loops until closed. rebuildMenu turns that state into the
 * cells, itemIds and flags2 arrays that paint and drawList render, and each confirmed action edits
 * the state and calls rebuildMenu again. The low nibble of a row's flags2 picks both the
 * lower-left button label and the action, so paint and open decode it the same way.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 行动菜单
public class ActionMenu extends Piece {

	public ActionMenu(MapManager map) {
		super(map, 16, 190);
		// Text lookups, drawing, input polling and message boxes in this class all go through
		// renderer.
		renderer = map.game;
	}

	/**
	 * Adds days to the counter coords[11]. Once it passes the limit coords[13], the counter
	 * restarts at zero and coords[12] takes the old limit while coords[13] becomes their sum.
	 * values[5] rises by one up to 99, stats are recomputed, and coords[9] gains 3 and coords[10]
	 * gains 1. Example: counter 3, coords[12] 2, limit 3 and days 1 give 4 > 3, so the counter
	 * becomes 0, coords[12] 3 and the limit 5.
	 */
	void advanceDay(int days) {
		if (days > 0) {
			coords[11] += days;
		} else {
			// A non-positive days sets the counter one past the limit, which forces the rollover
			// below in the same call.
			coords[11] = (short) (coords[13] + 1);
		}
		board.dirtyFlags = 0x7f;
		int week = values[5];
		if (coords[11] > coords[13]) {
			coords[11] = 0;
			if (week < 99) {
				int tmp = coords[12] + coords[13];
				coords[12] = coords[13];
				coords[13] = (short) tmp;
				week++;
			}
			resetStats(week, 0, 0, values[23] != 0, false);
			coords[9] += 3;
			coords[10] += 1;
			// The rollover message appears only when real days passed; a forced rollover (days 0)
			// stays silent, and the type 3 consumable in open() adds its own lines instead.
			if (days > 0) {
				renderer.showMessage(renderer.texts[24], getLastFrame());
			}
		}
	}

	/**
	 * Works on every inventory slot whose item has the same kind (packed field 1) as item code.
	 * Option 0 counts distinct item ids of that kind and reports whether the count reaches
	 * steps[type]. Option 1 removes one unit of each distinct id, and option 2 clears the 0x80
	 * flag on all of them. Only option 0 can return true, and only when steps has an entry past
	 * type.
	 */
	boolean isSetComplete(int code, int option) {
		boolean complete = false;
		int totalSpecial = 0;
		int type = renderer.readPacked(board.items, code, 1, null);
		// counted marks ids already seen, so two slots with the same id count once and, under
		// option 1, lose only one unit between them.
		byte[] counted = new byte[32];
		for (int i = 0; i < 24; i++) {
			int index = i * 6 + 46;
			if (values[index + 1] > 0) {
				int slotCode = values[index] & 0x7f;
				if (renderer.readPacked(board.items, slotCode, 1, null) == type) {
					switch (option) {
					case 0:
					case 1:
						if (counted[slotCode] != 0) {
							break;
						}
						counted[slotCode] = 1;
						totalSpecial += 1;
						if (option == 1) {
							adjustSlot(index, -1);
						}
						break;
					case 2:
						values[index] &= 0x7f;
						break;
					default:
						break;
					}
				}
			}
		}
		if (option == 0 && type + 1 < steps.length) {
			complete = totalSpecial >= steps[type];
		}
		return complete;
	}

	/**
	 * Adjusts the count of the given inventory slot. When the count drops to
	 * zero or below, every field of the slot is reset. The item id and its
	 * equipped flag live in the same byte, so they reset together.
	 */
	private void adjustSlot(int slot, int delta) {
		values[slot + 1] += delta;
		if (values[slot + 1] <= 0) {
			for (int j = 0; j < 6; j++) {
				values[slot + j] = 0;
			}
		}
	}

	/**
	 * Fills the index array with inventory slots of the requested kind
	 * (usable selects kinds below 4, otherwise kinds 4 and up) and returns
	 * the count.
	 */
	private int collectSlots(byte[] result, boolean usable) {
		int count = 0;
		for (int i = 0; i < 24; i++) {
			int index = i * 6 + 46;
			if (values[index + 1] > 0) {
				int kind = renderer.readPacked(board.items,
						values[index] & 0x7f, 1, null);
				if ((kind >= 4 && usable) || (kind < 4 && !usable)) {
					continue;
				}
				// Stores the slot number 0 to 23, not its offset; callers recover the offset as
				// number * 6 + 46.
				result[count++] = (byte) i;
			}
		}
		return count;
	}

	/**
	 * Rebuilds, for the current tab menuIdx and level: title, valueIndex, itemIds, cells (indexed
	 * cells[column][row]), flags2 and columnWidths. It must run after any change to inventory,
	 * skills, points or money, because the actions in open read itemIds and flags2 at cursor from
	 * the last rebuild.
	 */
	private void rebuildMenu() {
		cells = null;
		columnHeaders = null;
		flags2 = null;
		int colCount = 0;
		switch (menuIdx) {
		case 0: {
			// Tab 0 with level > 0 is a shop listing the item ids of levelTable[level - 1] with
			// name and full price.
			title = renderer.getLine(11, level > 0 ? 1 : 0);
			valueIndex = (byte) (level > 0 ? 14 : 9);
			if (level > 0) {
				colCount = 2;
				itemIds = levelTable[level - 1];
				rows = (byte) itemIds.length;
				columnHeaders = new String[colCount];
				columnHeaders[0] = renderer.getLine(15, 0);
				columnHeaders[1] = renderer.getLine(15, 2);
				cells = new String[colCount][rows];
				flags2 = new byte[rows];
				for (int i = 0; i < rows; i++) {
					String[] buffer = {""};
					renderer.readPacked(board.items, itemIds[i], 0, buffer);
					cells[0][i] = buffer[0];
					int price = renderer.readPacked(board.items, itemIds[i], 6,
							null);
					cells[1][i] = "" + price;
					// A row is buyable (action 5) only when the price fits the money in coords[14]
					// and a dry run of reserveSlot finds room; the + 1 is needed because
					// reserveSlot treats code 0 as money.
					if (price <= coords[14]) {
						if (reserveSlot(itemIds[i] + 1, 1, false)) {
							flags2[i] = 5;
						}
					}
				}
				break;
			}
			// Tab 0 outside a shop shows attributes. The lines of texts[12] and texts[2] label the
			// rows, column 1 holds values[6..9] and then values[5], and column 3 holds
			// coords[3..6] and then the day counter over its limit.
			colCount = 4;
			cells = new String[colCount][];
			cells[0] = renderer.splitLines(renderer.texts[12]);
			cells[2] = renderer.splitLines(renderer.texts[2]);
			// Row 4 is written unconditionally, so texts[12] must split into at least five lines.
			cells[1] = new String[cells[0].length];
			cells[3] = new String[cells[2].length];
			flags2 = new byte[cells[0].length];
			int[] bonus = {0, 0, 0, 0};
			sumBonuses(bonus);
			for (int j = 0; j < 4; j++) {
				cells[1][j] = "" + values[6 + j];
				// Action 1 (spend a coords[9] point) is offered for attributes below 99 while
				// coords[9] is positive.
				if (values[6 + j] < 99 && coords[9] > 0) {
					flags2[j] = 1;
				}
				cells[3][j] = "" + coords[3 + j];
				// The first two rows add the equipment bonus from sumBonuses in brackets; rows 2
				// and 3 show coords[7] and coords[8], the caps this class applies to coords[5] and
				// coords[6].
				if (j < 2) {
					cells[3][j] += "(+" + bonus[j] + ")";
				} else {
					cells[3][j] += "(" + coords[5 + j] + ")";
				}
			}
			cells[1][4] = "" + values[5];
			cells[3][4] = "" + coords[11] + '/' + coords[13];
			break;
		}
		// Tabs 1 and 2 list inventory slots, tab 1 the kinds below 4 and tab 2 kinds 4 and up;
		// column 2 is the sell price.
		case 1:
		case 2: {
			title = renderer.getLine(11, 1);
			colCount = 3;
			valueIndex = 14;
			itemIds = new byte[24];
			columnHeaders = renderer.splitLines(
					renderer.texts[14 + menuIdx]);
			rows = (byte) collectSlots(itemIds, menuIdx == 1);
			if (rows <= 0) {
				break;
			}
			cells = new String[columnHeaders.length][rows];
			flags2 = new byte[rows];
			for (int k = 0; k < rows; k++) {
				int m = itemIds[k] * 6 + 46;
				int id = values[m] & 0x7f;
				String[] buffer = {""};
				renderer.readPacked(board.items, id, 0, buffer);
				cells[0][k] = buffer[0];
				// Example: a packed price of 15 sells for 15 >> 1 = 7, while a price of 0 or 1
				// shows "--" and can't be sold.
				int num = renderer.readPacked(board.items, id, 6, null) >> 1;
				cells[2][k] = num > 0 ? "" + num : "--";
				// In a shop a row can only be sold (action 4); elsewhere it can be used (action
				// 6). The high nibble set below picks the icon at the right end of the row.
				if (level > 0) {
					if (num > 0) {
						flags2[k] = 4;
					}
				} else {
					flags2[k] = 6;
				}
				cells[1][k] = "" + values[m + 1] + '/';
				if (menuIdx == 1) {
					cells[1][k] += descriptions[renderer.readPacked(board.items,
							id, 1, null)];
					// 0x70 marks a consumable whose kind set is complete, ready for the upgrade in
					// option 2 of the use menu.
					if (isSetComplete(id, 0)) {
						flags2[k] |= 0x70;
					}
				} else {
					// For equipment, byte 4 of the slot is the combine count and bit 0x80 of byte
					// 0 the equipped flag.
					cells[1][k] += values[m + 4] > 0 ? "" + values[m + 4] : "---";
					if ((values[m] & 0x80) != 0) {
						flags2[k] |= 0x50;
					} else if (values[m + 4] != 0) {
						flags2[k] |= 0x40;
					}
				}
			}
			break;
		}
		// Tab 3 lists skill pairs with a positive level; itemIds keeps the pair number 0 to 7, and
		// the pair lives at values[26 + 2 * number].
		case 3: {
			title = renderer.getLine(11, 0);
			colCount = 3;
			columnHeaders = renderer.splitLines(renderer.texts[13]);
			rows = 0;
			itemIds = new byte[8];
			for (int j = 0; j < 8; j++) {
				if (values[j * 2 + 27] > 0) {
					itemIds[rows++] = (byte) j;
				}
			}
			if (rows <= 0) {
				break;
			}
			cells = new String[colCount][rows];
			flags2 = new byte[rows];
			for (int k = 0; k < rows; k++) {
				int m = itemIds[k] * 2 + 26;
				String[] buffer = {""};
				renderer.readPacked(board.skillList, values[m], 0, buffer);
				cells[0][k] = buffer[0];
				// num is the cost that beginEvent deducts from coords[6], computed by
				// board.scaledStat from skill id and level.
				int num = board.scaledStat(values[m], values[m + 1], 3);
				cells[1][k] = "" + values[m + 1];
				cells[2][k] = "" + num;
				// Raising a skill (action 2) takes priority over casting (action 3); casting is
				// offered only outside a shop and when coords[6] covers the cost.
				if (coords[10] > 0 && values[m + 1] < 99) {
					flags2[k] = 2;
				} else if (num <= coords[6] && level <= 0) {
					flags2[k] = 3;
				}
				// 0x80 and 0x90 mark the skill bound to hotkey 1 or 2; the bindings are stored
				// 1-based, hence the - 1.
				if (itemIds[k] == values[24] - 1) {
					flags2[k] |= 0x80;
				} else if (itemIds[k] == values[25] - 1) {
					flags2[k] |= 0x90;
				}
			}
			valueIndex = 10;
			break;
		}
		default:
			break;
		}
		// Each column gets the wider of its content and header plus 6 pixels, and any room left in
		// screenWidth - 32 is shared equally. Example: screen 240 leaves 208, so three columns
		// summing to 151 each gain (208 - 151) / 3 = 19.
		columnWidths = new int[colCount];
		int sumW = 0;
		for (int j = 0; j < colCount; j++) {
			columnWidths[j] = (cells == null)
					? 0
					: renderer.measureWidth(cells[j], null);
			if (columnHeaders != null) {
				columnWidths[j] = Math.max(columnWidths[j],
						renderer.font.stringWidth(columnHeaders[j]));
			}
			columnWidths[j] += 6;
			sumW += columnWidths[j];
		}
		int availW = SpriteMenuCanvas.screenWidth - 32;
		if (sumW < availW) {
			int d = (availW - sumW) / colCount;
			for (int j = 0; j < colCount; j++) {
				columnWidths[j] += d;
			}
		}
		// The cursor is clamped to the new row count, so after a list shrinks, e.g. by selling the
		// last unit, it still points at a row.
		if (cells != null && cursor >= cells[0].length) {
			cursor = (byte) (cells[0].length - 1);
		}
	}

	/**
	 * Opens the action menu and runs it until it is closed.
	 *
	 * @param menu initial tab
	 * @param lvl menu level
	 */
	void open(int menu, int lvl) {
		// The menu refuses to open while values[14] is 4.
		if (values[14] == 4) {
			return;
		}
		renderer.readKey(true);
		board.packedField(0, 5, true);
		menuIdx = (byte) menu;
		level = (byte) lvl;
		cursor = 0;
		frame = 0;
		boolean running = true;
		String text = "";
		int i;
		// A shop (lvl > 0) takes its tab names from texts[17], otherwise from texts[10]; the tab
		// count follows the line count.
		menuNames = renderer.splitLines(
				(lvl > 0) ? renderer.texts[17] : renderer.texts[10]);
		descriptions = renderer.splitLines(renderer.texts[28]);
		rebuildMenu();
		int castSkill = 0;
		while (running) {
			int cmd = renderer.readKey(false);
			// 菜单上的每个功能键
			int numOpt = menuNames.length;
			// 处理触屏
			int pt = renderer.pollPointer();
			renderer.clearPointer();
			if (pt >= 0) {
				// pollPointer packs a touch as x << 16 | y. pt becomes -1 once a hit is used, so
				// the later tests skip it.
				int px = pt >> 16;
				int py = pt & 0xffff;
				int ox = 0;
				// ox advances by label width + 4 after each test, the same width drawTab returns,
				// so the hit boxes line up with the tabs paint draws.
				for (i = 0; i < numOpt; i++, ox += renderer.font.stringWidth(text) + 4) {
					text = menuNames[i];
					if (i != menuIdx && hitLabel(ox, 0, text, px, py)) {
						menuIdx = (byte) i;
						rebuildMenu();
						cursor = 0;
						pt = -1;
					}
				}
				text = renderer.getLine(5, 4);
				// A touch on the lower-right button becomes command -7 and one on the lower-left
				// action button -6, and both then go through the key handling below.
				if (renderer.drawButtonHit(SpriteMenuCanvas.screenWidth - 3,
						SpriteMenuCanvas.screenHeight - 3, text, true, px, py)) {
					cmd = -7;
					pt = -1;
				}
				// The lower-left button exists only when the selected row has an action, matching
				// what paint draws.
				if (flags2 != null && cursor < flags2.length) {
					int flag = flags2[cursor] & 0x0f;
					if (flag > 0) {
						text = renderer.getLine(14, flag - 1);
						if (renderer.drawButtonHit(3, SpriteMenuCanvas.screenHeight - 3, text, false, px, py)) {
							cmd = -6;
							pt = -1;
						}
					}
				}
				if (pt >= 0 && cells != null) {
					// The list top matches paint: the title bar sits at lineHeight + 2, the list a
					// further lineHeight + 2 down, plus the header row. Rows are lineHeight apart
					// and start at the first row drawList showed.
					int top = renderer.lineHeight * 2 + 4;
					if (columnHeaders != null) {
						top += renderer.lineHeight + 2;
					}
					int[] rowRect = {2, top, SpriteMenuCanvas.screenWidth - 2,
							top + renderer.lineHeight - 1};
					// firstRow is the value drawList returned on the last paint, so touched rows
					// map to the list as shown.
					for (i = firstRow; i < cells[0].length; i++) {
						if (SpriteMenuCanvas.contains(rowRect, px, py)) {
							cursor = (byte) i;
							break;
						}
						rowRect[1] += renderer.lineHeight;
						rowRect[3] += renderer.lineHeight;
					}
				}
			}
			// moveSelection updates both tab and cursor from the same command; a tab change
			// rebuilds the lists and puts the cursor on row 0.
			if (cmd != 0) {
				int oldMenuIdx = menuIdx;
				menuIdx = (byte) SpriteMenuCanvas.moveSelection(menuIdx, menuNames.length, cmd, 5);
				if (cells != null) {
					cursor = (byte) SpriteMenuCanvas.moveSelection(cursor, cells[0].length, cmd, 6);
				}
				if (menuIdx != oldMenuIdx) {
					rebuildMenu();
					cursor = 0;
				}
				switch (cmd) {
				case SpriteMenuCanvas.KEY_BACK:
				case SpriteMenuCanvas.KEY_SOFT_RIGHT:
					running = false;
					break;
				case SpriteMenuCanvas.KEY_SOFT_LEFT:
				case SpriteMenuCanvas.KEY_FIRE:
					renderer.readKey(true);
					if (flags2 != null && cursor < flags2.length) {
						switch (flags2[cursor] & 0x0f) {
						case 1:
							// 点数升级
							coords[9]--;
							// On tab 0 the row number is the attribute index, which applyEffect
							// maps to values[6 + cursor].
							applyEffect(cursor, 1);
							rebuildMenu();
							break;
						case 2: {
							// 能力升级
							coords[10]--;
							// applyEffect treats codes 4 to 12 as skill id + 4, so this raises the
							// level of the selected pair's skill.
							applyEffect(4 + values[26 + itemIds[cursor] * 2], 1);
							rebuildMenu();
							break;
						}
						// Casting closes the menu first; beginEvent runs after the cleanup, with
						// cursor + 2.
						case 3:
							running = false;
							castSkill = 1;
							break;
						case 4: {
							// 出售
							int i0 = itemIds[cursor] * 6 + 46;
							int code = values[i0] & 0x7f;
							// Selling pays half the packed price, the same number shown in the
							// list.
							int price = renderer.readPacked(board.items, code, 6, null) >> 1;
							String[] parts = {"", "" + price};
							renderer.readPacked(board.items, code, 0, parts);
							if (renderer.confirm(renderer.formatTemplate(renderer.texts[19], parts))) {
								coords[14] += price;
								adjustSlot(i0, -1);
								rebuildMenu();
							}
							break;
						}
						case 5: {
							// 购买
							byte code = itemIds[cursor];
							// Buying pays the full price; on the shop tab itemIds holds item ids,
							// so + 1 follows the reserveSlot convention.
							int price = renderer.readPacked(board.items, code, 6, null);
							String[] parts = {"", "" + price};
							renderer.readPacked(board.items, code, 0, parts);
							if (renderer.confirm(renderer.formatTemplate(renderer.texts[20], parts))) {
								coords[14] -= price;
								reserveSlot(code + 1, 1, true);
								rebuildMenu();
							}
							break;
						}
						case 6: {
							// 使用
							int i0 = itemIds[cursor] * 6 + 46;
							int code = values[i0] & 0x7f;
							int type = renderer.readPacked(board.items, code, 1, null);
							// The option list comes from texts[21] on tab 1 and texts[22] on tab
							// 2. Option 0 uses or equips, 1 discards and 2 combines or upgrades.
							int result = renderer.showMenu(renderer.splitLines(
									renderer.texts[20 + menuIdx]), 0, 5, 5, true);
							switch (result) {
							case 0: {
								if (menuIdx == 1) {
									adjustSlot(i0, -1);
									String[] parts = {""};
									renderer.readPacked(board.items, code, 0, parts);
									String info = renderer.formatTemplate(renderer.getLine(25, 0), parts);
									// days stays -1 when no day should pass; rate is the percent
									// of each maximum restored below.
									int days = -1;
									int getLife = 0, getMana = 0, rate = 20;
									switch (type) {
									case 0:
										days = 1 + board.randomInt(4);
										break;
									case 1:
										days = 25 + board.randomInt(30);
										switch (board.randomInt(18)) {
										case 0:
											getLife += 1;
											break;
										case 1:
											getMana += 1;
											break;
										default:
											break;
										}
										rate = 50;
										break;
									case 2:
										if (code == 11) {
											getLife = 1;
										} else {
											getMana += 1;
										}
										days = 160 + board.randomInt(300);
										rate = 80;
										break;
									case 3:
										getLife = getMana = 2;
										parts[0] = "1";
										info += '\n' + renderer.formatTemplate(renderer.getLine(25, 4), parts);
										if (values[23] == 0) {
											info += '\n'
													+ renderer.getLine(25, 5);
										}
										// Type 3 forces the day to roll over now. days stays -1,
										// so no further days pass below.
										advanceDay(0);
										rate = 100;
										coords[15] = 160;
										values[23] = 1;
										break;
									default:
										break;
									}
									// Example: rate 50 with coords[7] 120 adds 60 to coords[5],
									// which is then capped at 120.
									coords[5] += coords[7] * rate / 100;
									coords[6] += coords[8] * rate / 100;
									if (coords[5] > coords[7]) {
										coords[5] = coords[7];
									}
									if (coords[6] > coords[8]) {
										coords[6] = coords[8];
									}
									if (days > 0) {
										parts[0] = "" + days;
										info += '\n'
												+ renderer.formatTemplate(renderer.getLine(25, 1), parts);
									}
									if (getLife > 0) {
										parts[0] = "" + getLife;
										info += '\n' + renderer.formatTemplate(renderer.getLine(25, 2), parts);
										coords[9] += getLife;
									}
									if (getMana > 0) {
										parts[0] = "" + getMana;
										info += '\n' + renderer.formatTemplate(renderer.getLine(25, 3), parts);
										coords[10] += getMana;
									}
									// The message shows before advanceDay, so a rollover message,
									// if any, follows it.
									renderer.showMessage(info, getLastFrame());
									if (days >= 0) {
										advanceDay(days);
									}
								} else if (type >= 4 && type <= 7) {
									// Equipping first clears the flag on every slot of the same
									// kind, so at most one item per kind 4 to 7 is equipped.
									isSetComplete(code, 2);
									values[i0] |= 0x80;
								}
								rebuildMenu();
								break;
							}
							case 1: {
								// 丢弃
								String[] parts = {""};
								renderer.readPacked(board.items, code, 0, parts);
								if (renderer.confirm(renderer.formatTemplate(renderer.texts[23], parts))) {
									adjustSlot(i0, -1);
									rebuildMenu();
								}
								break;
							}
							case 2: {
								if (menuIdx != 1) {
									if (type <= 7 && type >= 4) {
										// Byte 4 counts earlier combines; once it exceeds 4 the
										// item can't be combined again.
										if (values[i0 + 4] > 4) {
											renderer.showMessage(
													renderer.getLine(26, 1),
													getLastFrame());
											break;
										}
										// 选择合体的目标
										byte[] materialSlots = new byte[24];
										// Only consumables, kinds below 4, serve as material.
										int materialCount = collectSlots(materialSlots, true);
										if (materialCount <= 0) {
											renderer.showMessage(renderer.getLine(26, 2), getLastFrame());
											break;
										}
										String[] candidates = new String[materialCount];
										for (int j = 0; j < candidates.length; j++) {
											String[] parts = {""};
											int k = materialSlots[j] * 6 + 46;
											renderer.readPacked(board.items, values[k], 0, parts);
											int candidateType = renderer.readPacked(board.items, values[k], 1, null);
											candidates[j] = parts[0] + '(' + descriptions[candidateType] + ')';
										}
										int res = renderer.showMenu(
												candidates,
												5, 5, 5, true);
										if (res < 0) {
											break;
										}
										int k = materialSlots[res] * 6 + 46;
										byte materialCode = values[k];
										// materialCode is read before adjustSlot may zero the material
										// slot, so its name and kind can still be looked up.
										adjustSlot(k, -1);
										type = renderer.readPacked(board.items, materialCode, 1, null);
										// 记录生效的属性
										String[] info = (String[]) board.items.elementAt(0);
										String[] parts = {"", "", "", "", "", ""};
										byte[] kindFactors = {4, 9, 13, 15};
										renderer.readPacked(board.items, code, 0, parts);
										parts[1] = parts[0];
										renderer.readPacked(board.items, materialCode, 0, parts);
										int j = 2;
										// Only stats 2 to 5 whose base value is positive can gain
										// a bonus. The j > 2 check stops the loop after the first
										// one, so one bonus is added per combine, into slot byte
										// 2, the byte sumBonuses adds to the first positive stat.
										for (int stat = 2; stat <= 5; stat++) {
											int bonus = renderer.readPacked(board.items, code, stat, null);
											if (bonus > 0) {
												// The bonus is half of stat*kindFactors[type]/10, because
												// the shift binds after the division. For example,
												// stat 20 with type 0 gives 20*4/10=8, halved to 4,
												// then 4 + randomInt(4). kindFactors is indexed by the
												// material's kind, which collectSlots(.., true)
												// keeps below 4.
												bonus = bonus * kindFactors[type] / 10 >> 1;
												bonus = (bonus <= 0) ? 1 : (bonus + board.randomInt(bonus));
												values[i0 + 2 + ((j - 2) >> 1)] += (byte) bonus;
												parts[j] = info[stat];
												parts[j + 1] = "" + bonus;
												j += 2;
												if (j > 2) {
													break;
												}
											}
										}
										// The combine count rises even when no stat had a positive
										// base value.
										values[i0 + 4] += 1;
										renderer.showMessage(
												renderer.formatTemplate(renderer.getLine(26, 3), parts),
												getLastFrame());

										rebuildMenu();
									} else {
										renderer.showMessage(renderer.getLine(26, 0), getLastFrame());
									}
									break;
								}
								// Option 2 on tab 1 upgrades a full set; kinds 3 and up are
								// refused.
								if (type >= 3) {
									renderer.showMessage(renderer.getLine(27, 1), getLastFrame());
									break;
								}
								if (!isSetComplete(code, 0)) {
									String[] params = {
											"" + steps[type],
											descriptions[type],
											descriptions[type + 1]
									};
									renderer.showMessage(
											renderer.formatTemplate(renderer.getLine(27, 0), params),
											getLastFrame());
									break;
								}
								// One unit of each distinct id of the kind is used up.
								isSetComplete(code, 1);
								int itemId;
								int i2 = 0;
								// i2 sums steps[0] through steps[type] as the base id, and a
								// random term scaled down by 10 is added. Example: steps starting
								// 3, 4 and type 0 give base 3.
								for (i = 0; i <= type; i++) {
									i2 += steps[i];
								}
								itemId = i2 + board.randomInt(steps[type + 1] * 10 - 4) / 10;
								reserveSlot(itemId + 1, 1, true);
								String[] parts = {
										"", "" + steps[type],
										descriptions[type]
								};
								renderer.readPacked(board.items, itemId, 0, parts);
								renderer.showMessage(
										renderer.formatTemplate(renderer.getLine(27, 2), parts),
										getLastFrame());

								rebuildMenu();
								break;
							}
							default:
								break;
							}
							break;
						}
						default:
							break;
						}
					}
					break;
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
					if (menuIdx != 3) {
						break;
					}
					// Keys 1 and 2 bind the selected skill to hotkey 0 or 1. The binding is
					// stored 1-based, so zero means unbound.
					values[24 + cmd - Canvas.KEY_NUM1] = (byte) (itemIds[cursor] + 1);
					rebuildMenu();
					break;
				// Key 5 closes the menu and casts from the current cursor, except in a shop.
				case Canvas.KEY_NUM5:
					if (level > 0) {
						break;
					}
					running = false;
					castSkill = 1;
					break;
				default:
					break;
				}
				renderer.readKey(true);
			}
			// Each pass repaints, waits 40 ms and advances frame, which drives the swinging cursor
			// markers in drawList.
			if (running) {
				renderer.repaintNow();
				renderer.sleep(40);
				frame++;
			}
		} // while(running)
		// 离开后释放数据
		menuNames = null;
		// The large arrays are dropped on close; rebuildMenu recreates them on the next open.
		cells = null;
		columnHeaders = null;
		columnWidths = null;
		itemIds = null;
		descriptions = null;
		renderer.readKey(true);
		board.packedField(0, 4, true);
		board.dirtyFlags = 0x7f;
		renderer.repaintNow();
		// beginEvent with cursor + 2 selects skill pair number cursor, since it subtracts 1,
		// doubles and reads values[24 + 2 * (cursor + 1)].
		if (castSkill != 0) {
			beginEvent(cursor + 2);
		}
	}

	private SpriteMenuCanvas renderer;
	/**
	 * Counts menu loop passes for the cursor animation.
	 */
	private int frame = 0;
	/**
	 * menuIdx is the tab, level the shop number (0 outside a shop), cursor the selected row, and
	 * valueIndex the coords entry shown beside the title.
	 */
	private byte menuIdx, level, cursor, valueIndex;
	private String[] menuNames;
	private byte rows;
	/**
	 * Written by paint from drawList and read by the touch test in open.
	 */
	private int firstRow;
	private String title;
	private String[] descriptions, columnHeaders;
	private String[][] cells;
	private int[] columnWidths;
	/**
	 * Per row of flags2, the low nibble is the action (1 attribute point, 2 skill point, 3 cast, 4
	 * sell, 5 buy, 6 use) and the high nibble an icon at the row's right end. itemIds maps rows to
	 * item ids, slot numbers or pair numbers depending on the tab.
	 */
	private byte[] flags2, itemIds;
	/**
	 * One row of item ids per shop level, chosen as levelTable[level - 1].
	 */
	private static byte[][] levelTable = {
			{0, 2, 5, 7, 14, 22},
			{0, 1, 3, 4, 15, 20},
			{5, 6, 9, 18, 17, 23}
	};

	/**
	 * Returns true when the pen is inside the rectangle of the tab label.
	 */
	private boolean hitLabel(int x, int y, String text, int px, int py) {
		// The box uses the width drawTab returns and reaches two pixels below the tab height.
		Font font = renderer.font;
		int w = font.stringWidth(text) + 4;
		int h = font.getHeight() + 2;
		return SpriteMenuCanvas.contains(new int[] {
				x, y, w + x, y + h + 2}, px, py);
	}

	/**
	 * Draws one tab and returns its width. An inactive tab is drawn two pixels
	 * shorter and in darker colours.
	 */
	private int drawTab(Graphics g, int x, int y, String text, boolean active) {
		Font font = g.getFont();
		int w = font.stringWidth(text) + 4;
		int h = font.getHeight() + 2;
		if (!active) {
			y += 2;
			h -= 2;
		}
		// Six points trace the left side, a top with cut corners and the right side; the bottom
		// stays open so paint can join it to the baseline.
		int[] px = {x, x, x + 2, x + w - 2, x + w, x + w};
		int[] py = {y + h, y + 2, y, y, y + 2, y + h};
		g.setColor(active ? 0xff0000 : 0x7f0000);
		for (int i = 0; i < px.length - 1; i++) {
			g.drawLine(px[i], py[i], px[i + 1], py[i + 1]);
		}
		g.setColor(active ? 0xffffff : 0x7f7f7f);
		g.drawString(text, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
		return w;
	}

	/**
	 * Draws the column headers and the visible rows of the list.
	 *
	 * @return first visible row
	 */
	private int drawList(Graphics graphics, int x, int y, int width,
			int height) {
		int x0 = x;
		int first = 0, iconWidth = 12, panelColor = 0x593c21;
		int[] clip = new int[] { x, y, width, height };
		int[] icons = frames[frames.length - 2];
		// visibleRows rounds up, e.g. height 100 and lineHeight 14 give 8; a header row then takes
		// one.
		int visibleRows = (height + renderer.lineHeight - 1)
				/ renderer.lineHeight;
		graphics.setClip(x, y, width, height);
		x += iconWidth;
		if (columnHeaders != null)
			--visibleRows;
		// Header panels stop once x passes the clip width; the first also covers the icon column
		// and the last runs to the right screen edge.
		for (int i = 0; columnHeaders != null
				&& i < columnHeaders.length && x <= x0 + clip[2]; x += columnWidths[i++]) {
			if (i == 0) {
				renderer.drawPanel(x0, y, columnWidths[i] + iconWidth,
						renderer.lineHeight + 2, graphics, 1, panelColor);
			} else if (i == columnHeaders.length - 1) {
				renderer.drawPanel(x, y, SpriteMenuCanvas.screenWidth - x - 1,
						renderer.lineHeight + 2, graphics, 1, panelColor);
			} else {
				renderer.drawPanel(x, y, columnWidths[i], renderer.lineHeight + 2,
						graphics, 1, panelColor);
			}
			graphics.setColor(0xfff0c0);
			graphics.drawString(columnHeaders[i], x + 3, y + 1,
					Graphics.LEFT | Graphics.TOP);
		}
		if (columnHeaders != null) {
			y += renderer.lineHeight + 2;
		}
		// The first shown row keeps the cursor at least two rows above the last visible one.
		// Example: visibleRows 8 and cursor 9 give first 4, so the cursor is the sixth line.
		first = cursor - visibleRows + 3;
		if (first < 0)
			first = 0;
		if (this.cells != null) {
			for (int i = first; i < first + visibleRows
					&& i < this.cells[0].length; i++) {
				if (i == cursor) {
					graphics.setColor(0x816e53); // 背景色
					graphics.fillRect(x0, y, clip[2], renderer.lineHeight);
				}
				// k 0 reads the low nibble, drawn at the left edge; k 4 reads the high nibble,
				// drawn at the right edge. Icon n uses tile n + 8.
				for (int k = 0; k < 8; k += 4) {
					int icon = ((flags2[i]) >> k) & 15;
					if (icon > 0) {
						renderer.drawTiles(graphics, icons, k == 0 ? x0 + 7
								: x0 + clip[2] - 11, y + (renderer.lineHeight>>1),
								icon + 8, -1, null);
					}
				}
				if (i == cursor) {
					renderer.drawSpriteSet(graphics, renderer.sprites, x0
							+ frame % 3, y + (renderer.lineHeight>>1), 2, 1);
					renderer.drawSpriteSet(graphics, renderer.sprites, x0
							+ clip[2] - frame % 3, y + (renderer.lineHeight>>1), 2, 0);
				}
				// Cell columns start after the 12-pixel icon column, step by columnWidths and stop
				// at the clip width; even and odd rows alternate text colour.
				for (int j = 0, x1 = x0 + iconWidth + 3; j < cells.length
						&& x1 <= x0 + clip[2]; x1 += columnWidths[j++]) {
					graphics.setColor((i % 2 == 0) ? 0xffffff : 0xffffb0); // 内容
					graphics.drawString(cells[j][i], x1, y,
							Graphics.LEFT | Graphics.TOP);
				}
				y += renderer.lineHeight;
			}
		}
		graphics.setClip(0, 0, SpriteMenuCanvas.screenWidth,
				SpriteMenuCanvas.screenHeight);
		return first;
	}

	void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
		g.setColor(0xff0000);
		g.drawLine(0, renderer.lineHeight, 0, SpriteMenuCanvas.screenHeight - 1);
		g.drawLine(0, SpriteMenuCanvas.screenHeight - 1, SpriteMenuCanvas.screenWidth - 1,
				SpriteMenuCanvas.screenHeight - 1);
		g.drawLine(SpriteMenuCanvas.screenWidth - 1, renderer.lineHeight, SpriteMenuCanvas.screenWidth - 1,
				SpriteMenuCanvas.screenHeight - 1);
		int x = 0, w = 0;
		// Inactive tabs are drawn in order while the active tab's x is only kept in w. It is drawn
		// last, over its neighbours, and the baseline leaves a gap beneath it.
		for (int i = 0; i < menuNames.length; i++) {
			if (i != menuIdx) {
				x += drawTab(g, x, 0, menuNames[i], false);
				continue;
			}
			w = x;
			x += renderer.font.stringWidth(menuNames[i]) + 4;
		}
		int y = renderer.lineHeight;
		g.setColor(0xff0000);
		if (w > 0) {
			g.drawLine(0, y, w, y);
		}
		w += drawTab(g, w, 0, menuNames[menuIdx], true);
		g.setColor(0xff0000);
		g.drawLine(w, y, SpriteMenuCanvas.screenWidth, y);
		y = renderer.lineHeight + 2;
		g.setColor(95);
		g.fillRect(1, y - 1, SpriteMenuCanvas.screenWidth - 2, renderer.lineHeight + 2);
		g.setColor(0xa0a0ff);
		g.drawString(title, 10, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xa0ffa0);
		// valueIndex picks the figure after the title: coords[14] on shop and inventory tabs,
		// coords[9] on attributes, coords[10] on skills.
		g.drawString("" + coords[valueIndex],
				renderer.font.stringWidth(title) + 12, y + 1, Graphics.LEFT | Graphics.TOP);
		y += renderer.lineHeight + 2;
		// The list leaves one line height at the bottom for the buttons, and the row it starts at
		// is kept for touch tests in open.
		firstRow = drawList(g, 2, y, SpriteMenuCanvas.screenWidth - 4, SpriteMenuCanvas.screenHeight - y
				- renderer.lineHeight);
		// 按钮
		renderer.drawButton(SpriteMenuCanvas.screenWidth - 3, SpriteMenuCanvas.screenHeight - 3, g, renderer.getLine(5, 4), true,
				0x9f9fbf);
		// Same label rule as the touch test in open: getLine(14, action - 1).
		if (flags2 != null && cursor < flags2.length) {
			int i = flags2[cursor] & 0x0f;
			if (i > 0) {
				String s = renderer.getLine(14, i - 1);
				renderer.drawButton(3, SpriteMenuCanvas.screenHeight - 3, g, s, false,
						0x9f9fbf);
			}
		}
	} // paint()

	/**
	 * Maps skill id and direction to an index into frames. The base is 24 + skill, plus one after
	 * skill 1, which uses a second frame for directions 1 and 3, and skill 7 spans four frames by
	 * direction, so ids above 7 shift by 3 more. Examples: skill 1 direction 3 gives 26, skill 2
	 * gives 27, skill 7 direction 2 gives 34 and skill 8 gives 36.
	 */
	private int spriteIndex(int skill, int direction) {
		int m = 24 + skill;
		if (skill > 1)
			++m;
		if (skill > 7)
			m += 3;
		if (skill == 7)
			m += direction;
		else if (skill == 1 && (direction == 1 || direction == 3))
			++m;
		return m;
	}

	/**
	 * Sets up a new game: pair 0 holds skill 5 at level 1, hotkeys point at pairs 0 and 1, money
	 * is 10, and the first three slots hold one each of items 0, 1 and 2.
	 */
	void resetGame() {
		coords[15] = 200;
		values[24] = 1;
		values[25] = 2;
		values[26] = 5; // 给个初始能力
		values[27] = 1;
		coords[14] = 10;
		// Clearing from 28 wipes pairs 1 to 7 and the whole inventory before the starting items
		// are written.
		for (int i = 28; i < values.length; i++) {
			values[i] = 0;
		}
		for (int i = 0, j = 46; i < 3; i++) {
			values[i * 6 + j] = (byte) i;
			values[i * 6 + j + 1] = 1;
		}
		// The third and fourth entries of levelStats[0] go to values[9] and values[8]
		// respectively.
		values[6] = levelStats[0][0];
		values[7] = levelStats[0][1];
		values[9] = levelStats[0][2];
		values[8] = levelStats[0][3];
		coords[11] = 0;
		// Counter 0, coords[12] 2 and limit 3 seed the sequence advanceDay grows; 16 and 2 are the
		// starting point pools.
		coords[12] = 2;
		coords[13] = 3;
		coords[9] = 16;
		coords[10] = 2;
		values[23] = 0;
		resetStats(1, 0, 0, values[23] != 0, true);
		values[19] = 0;
	}

	/**
	 * 角色与装备对状态的修改，一起放在这里运算
	 */
	void sumBonuses(int[] bonus) {
		// t[0] is the count and t[1..5] the packed fields 1 to 5 of the slot's item. Each positive
		// field from 2 to 5 takes the slot's next bonus byte, starting at byte 2.
		int[] t = {0, 0, 0, 0, 0, 0};
		// 累计包括武器和装备的额外属性
		for (int i = 0; i < 24; i++) {
			int b = i * 6 + 46;
			int num = values[b] & 0x7f;
			t[0] = values[b + 1];
			int bonusIndex = b + 2;
			for (int j = 1; j < t.length; j++) {
				t[j] = renderer.readPacked(board.items, num, j, null);
				if (j > 1 && j < 6 && t[j] > 0) {
					t[j] += values[bonusIndex++];
				}
			}
			// Only slots flagged 0x80 contribute, t[2..5] going into bonus[0..3]; empty slots are
			// all zero and never flagged.
			if ((values[b] & 0x80) != 0) {
				for (int j = 0; j < bonus.length; j++) {
					bonus[j] += t[j + 2];
				}
			}
		}
	}

	String getCode() {
		// The four attribute bytes are packed one per byte and printed in decimal. Shifts bind
		// tighter than ^, and ^ tighter than |, so the constant is xored with values[6] << 24
		// alone before the rest is ORed in.
		String code = Integer.toString(0x3e9 ^ values[6] << 24 | values[7] << 16
				| values[8] << 8 | values[9]);
		// At most one slot is appended: the first with a count of exactly 1 and a positive byte 4,
		// packing its id byte and bytes 2 to 4 the same way.
		for (int i = 0; i < 24; i++)
			if (values[46 + i * 6 + 1] == 1 && values[46 + i * 6 + 4] > 0) {
				code += '#'
						+ Integer.toString(0x4b0 ^ ((values[46 + i * 6] << 24)
								| (values[46 + i * 6 + 2] << 16)
								| (values[46 + i * 6 + 3] << 8)
								| values[46 + i * 6 + 4]));
				break;
			}
		return code;
	}

	/**
	 * Applies the defeat: message, full health, return to the cell in values[2] and values[3], and
	 * half of both point pools and of the money.
	 */
	void onDefeat() {
		coords[15] = 200;
		values[11] = -1;
		renderer.showMessage(renderer.texts[18], getLastFrame());

		values[11] = 0;
		coords[5] = coords[7];
		board.cellToPixel(values[2], values[3], coords);
		values[0] = values[2];
		values[1] = values[3];
		coords[9] >>= 1; // 出征后扣1/2 经验＋升级点
		coords[10] >>= 1;
		for (int i = 0; i < 24; i++) {
			int b = i * 6 + 46;
			int num = values[b] & 0x7f;
			// Items of kind below 7 lose half their count, rounded down. Example: 5 units lose 2.
			// A single unit gives a delta of -(1 >> 1) = 0, so it is kept whatever randomInt
			// returns.
			if (renderer.readPacked(board.items, num, 1, null) < 7
					&& (values[b + 1] > 1 || board.randomInt(10) <= 5)) {
				adjustSlot(b, -(values[b + 1] >> 1));
			}
		}
		coords[11] = 0;
		coords[14] >>= 1; // 丢弃1/2货币

		// setState and centerView run after the position reset, so the view follows the piece to
		// its new place.
		setState(values[12], 0);
		board.centerView(coords[0], coords[1], false, false);

		renderer.readKey(true);
		board.dirtyFlags = 0x7f;
	}

	/**
	 * code非0时把delta加到存放物品code-1的栏位（没有则用空栏位），code为0时加到金钱；
	 * perform为false时只检查能否完成
	 */
	boolean reserveSlot(int code, int delta, boolean perform) {
		int i, pos;
		if (code != 0) {
			code--;
			int type = renderer.readPacked(board.items, code, 1, null);
			int slot = -1;
			int emptySlot = -1; // 两个存放目的地址
			// Kinds below 4 or above 7 reuse the slot that already holds this id. Kinds 4 to 7
			// always take the first empty slot. With no match and no empty slot, slot stays -1 and
			// the call returns false.
			for (i = 0; i < 24; i++)
				if (values[46 + i * 6 + 1] == 0) {
					if (emptySlot < 0)
						emptySlot = 46 + i * 6;
				} else if ((type < 4 || type > 7)
						&& (values[46 + i * 6] & 0x7f) == code) {
					slot = 46 + i * 6;
					break;
				}
			if (slot < 0)
				slot = emptySlot;
			// Slot offsets start at 46, so this only catches the -1 left when nothing was found.
			if (slot <= 0)
				return false;
			if (!perform) {
				// A dry run only checks the count won't go negative; an empty slot starts at 0, so
				// adding 1 passes.
				return values[slot + 1] + delta >= 0;
			}
			if (delta > 0)
				values[slot + 1] += delta;
			else
				adjustSlot(slot, delta);
			if (values[slot + 1] > 0) {
				if (values[slot + 1] > 99)
					values[slot + 1] = 99;
				// Writing the id also clears the 0x80 flag. Kinds 4 to 7, the only ones that get
				// flagged, never reuse a filled slot, so an equipped item never reaches this line.
				values[slot] = (byte) code;
				pos = slot;
				// The touched slot moves to the front and the slots before it shift back one.
				// Example: offset 58 is saved, 52 moves to 58, 46 to 52, and the saved bytes go to
				// 46.
				if (pos > 46) {
					byte[] saved = new byte[6];
					for (i = 0; i < 6; i++) {
						saved[i] = values[slot + i];
					}
					for (; pos > 46; pos -= 6) {
						for (i = 0; i < 6; i++) {
							values[pos + i] = values[pos + i - 6];
						}
					}
					for (i = 0; i < 6; i++) {
						values[46 + i] = saved[i];
					}
				}
			}
		} else if (coords[14] + delta >= 0) {
			// Money is capped at 30000, which still fits the short.
			if (perform)
				coords[14] = (short) Math.min(coords[14] + delta, 30000);
		} else
			return false;
		return true;
	}

	/**
	 * code小于4时提升体力属性点，不大于12时提升能力，否则把amount写入coords[15]
	 */
	void applyEffect(int code, int amount) {
		if (code < 0)
			return;
		if (code < 4) { // 体力属性点
			code += 6;
			values[code] = (byte) Math.min(values[code] + amount, 99);
			resetStats(values[5], 0, 0, values[23] != 0, false);
		} else if (code <= 12) { // 能力提升
			code -= 4;
			int m = 0;
			// The search stops at the pair already holding the skill or at the first pair without
			// a level, which then takes the skill.
			for (int i = 0; i < 8; i++) {
				m = 26 + i * 2;
				if (values[m + 1] <= 0 || values[m] == code)
					break;
			}
			values[m + 1] += amount;
			values[m] = (byte) code;
		} else {
			coords[15] = (short) amount;
		}
	}

	/**
	 * Casts a skill. selected 0 or 1 means a hotkey, whose 1-based pair number is used; selected 2
	 * and up means pair selected - 2. The cost from board.scaledStat is taken from coords[6], the
	 * state changes and overlay takes the skill's frames.
	 */
	private void beginEvent(int selected) {
		int kind;
		// values[19] starts a four-step blink, counted down in update and read by drawHud; it is
		// cleared if the cast fails.
		if (selected < 2) {
			values[19] = 4;
		}
		// Example: hotkey value 1 gives 2 after the shift, so the skill is values[26], pair 0.
		kind = selected < 2 ? values[24 + selected] : selected - 1;
		kind = (kind) << 1;
		byte skill = values[kind + 24];
		int cost;
		if (values[kind + 25] <= 0
				|| coords[6] < (cost = board.scaledStat(skill, values[kind
						+ 25], 3))) {
			values[19] = 0;
			return;
		}
		board.dirtyFlags |= 0x04;

		coords[6] -= cost;
		setState(values[13], 5);
		values[18] = skill;
		overlay = frames[spriteIndex(skill, values[13])];
	}

	/**
	 * 根据（x, y）相对主角的位置，按优先顺序填入四个方向
	 * 
	 * @param x, y 画面位置
	 */
	void directionFromDelta(byte[] dir, int x, int y) {
		x -= coords[0];
		y -= coords[1];
		// Directions are 0 down, 1 right, 2 up and 3 left, as onIdle maps the arrow keys. The
		// larger axis goes first, the other axis second, then their opposites in reverse order.
		// Example: dx 5 and dy -10 give 2, 1, 3, 0; equal magnitudes favour the horizontal axis.
		if (Math.abs(y) > Math.abs(x)) {
			if (y > 0) {
				dir[0] = 0;
				dir[3] = 2;
			} else {
				dir[0] = 2;
				dir[3] = 0;
			}
			if (x > 0) {
				dir[1] = 1;
				dir[2] = 3;
			} else {
				dir[1] = 3;
				dir[2] = 1;
			}
		} else {
			if (x > 0) {
				dir[0] = 1;
				dir[3] = 3;
			} else {
				dir[0] = 3;
				dir[3] = 1;
			}
			if (y > 0) {
				dir[1] = 0;
				dir[2] = 2;
			} else {
				dir[1] = 2;
				dir[2] = 0;
			}
		}
	}

	/**
	 * 处理按键或触点：移动主角、切换动作或触发行动栏
	 */
	void onIdle(int cmd, int pos, boolean stepped) {
		if (cmd == 0 && pos < 0) { // 没有功能键，也没有点触，认为是要保持静止
			// With no input, a piece that stepped returns to state 0 unless values[14] is already
			// 0.
			if (!stepped || values[14] == 0) {
				return;
			}
			setState(values[13], 0);
			return;
		}

		byte dir = -1; // 实际所朝的方向
		// 处理触球或按钮
		if (cmd == 0 && pos != -1) {
			int x = pos >> 16, y = pos & 0xffff;
			// A small strip near the bottom left holds the hotkeys: a touch above screenHeight -
			// 15 fires hotkey 0, one below it fires hotkey 1.
			if (SpriteMenuCanvas.contains(new int[] {25,
					SpriteMenuCanvas.screenHeight - 26, 40,
					SpriteMenuCanvas.screenHeight - 4}, x, y)) {
				if (y < SpriteMenuCanvas.screenHeight - 15) {
					beginEvent(0);
				} else {
					beginEvent(1);
				}
			} else if (pos != -1 && !containsPoint(x, y)) {
				// 计算触点在主角哪个角落
				int sx = x - board.viewport[6], sy = y - board.viewport[7];
				byte[] tdir = new byte[4];
				directionFromDelta(tdir, sx, sy);
				dir = tdir[0];
			}
		} else {
			switch (cmd) {
				case SpriteMenuCanvas.KEY_RIGHT: dir = 1; break;
				case SpriteMenuCanvas.KEY_LEFT: dir = 3; break;
				case SpriteMenuCanvas.KEY_DOWN: dir = 0; break;
				case SpriteMenuCanvas.KEY_UP: dir = 2; break;
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM5:
					setState(values[13], 2);
					renderer.readKey(true);
					break;
				case Canvas.KEY_NUM1:
					beginEvent(0);
					break;
				case Canvas.KEY_NUM2:
					beginEvent(1);
					break;
				default:
					break;
			}
		}
		// A new direction only turns the piece and keeps its state; the same direction again
		// switches to state 1 and sets values[10] and dirty bit 0x01.
		if (dir >= 0) {
			if (values[13] != dir) {
				setState(dir, values[14]);
			} else if (values[14] != 1) {
				setState(dir, 1);
				values[10] = 1;
				board.dirtyFlags |= 0x01;
			}
		}
	}

	boolean update(int action, int key, int pointer) {
		// coords[15] counts down once per update; while positive, draw shows an overlay tile and
		// getStat(4) reports -1.
		if (coords[15] > 0)
			coords[15]--;
		// values[19] only counts down on ticks where stateWords[0] % 3 == 1, so each blink step
		// lasts three ticks.
		if (board.stateWords[0] % 3 == 1 && values[19] > 0) {
			board.dirtyFlags |= 0x04;
			values[19]--;
		}
		return super.update(action, key, pointer);

	}

	void draw(Graphics g, short[] clip) {
		super.draw(g, clip);
		// The overlay bobs with coords[15] % 3 above the piece's screen position.
		if (coords[15] > 0 && frames != null) {
			int x = coords[0] + board.viewport[6] - 4, y = coords[1]
					+ board.viewport[7] - 20 - coords[15] % 3;
			renderer.drawTiles(g, frames[frames.length - 2], x, y, 15, -1, clip);
		}
	}

	/**
	 * 画HUD
	 * 
	 * @param target 非空时画它的生命和法力条
	 * @param drawNumbers 为真时画底栏的数值
	 */
	void drawHud(Graphics g, Piece target, boolean drawNumbers) {
		int x, y = SpriteMenuCanvas.screenHeight;
		if (frames == null) {
			return;
		}
		int[] icons = frames[frames.length - 2];
		// len, the width of the bars at the right, is screenWidth - 109 capped at 30.
		int len = SpriteMenuCanvas.screenWidth - 109;
		if (len > 30)
			len = 30;
		renderer.drawTiles(g, icons, 0, y, 0, -1, null);
		g.setColor(0x663300);
		g.fillRect(SpriteMenuCanvas.screenWidth - len - 16, y - 25, len + 13, 22);

		// 生命和法力条
		short[] clip = {0, 0, 0, 0};
		for (int i = 1; i < 3; i++) {
			renderer.computeGroupBounds(0, y, icons[i], clip);
			// Each bar keeps its group's height scaled by current over maximum and clips from the
			// top. Example: 30 of 120 in a 40-pixel group keeps 10 pixels.
			int barHeight = coords[4 + i] * (clip[3] - clip[1]) / coords[6 + i];
			if (barHeight > 0) {
				clip[1] = (short) (clip[3] - barHeight);
				renderer.drawTiles(g, icons, 0, y, i, -1, clip);
			}
		}
		if (drawNumbers) {
			g.fillRect(39, y - 25, SpriteMenuCanvas.screenWidth - 45 - len, 22);
			for (x = 39; x < SpriteMenuCanvas.screenWidth - 4; x += 39) {
				renderer.drawTiles(g, icons, x, y, 3, -1, null);
			}
			renderer.drawTiles(g, icons, SpriteMenuCanvas.screenWidth, y, 4, -1, null);
			renderer.computeGroupBounds(0, y, icons[5], clip);
			x = clip[0] + 1;
			renderer.drawPanel(x, y - 24, 52, 10, g, 0, 0x663300);
			renderer.drawPanel(x, y - 13, 25, 10, g, 0, 0x663300);
			renderer.drawPanel(x + 27, y - 13, 25, 10, g, 0, 0x663300);
			renderer.drawDigits(g, x + 8, y - 23, "" + values[5], false, null);
			// Example: counter 2 and coords[12] 3 give 30 * 2 / 5 = 12 of 30 pixels.
			int fill = 30 * coords[11] / (coords[11] + coords[12]);
			fillGradient(g, x + 21, y - 23, 30, 8, fill,
					0x00b019, 0xedb200, 40);
			renderer.drawDigits(g, x + 8, y - 12, "" + getStat(0), false, null);
			renderer.drawDigits(g, x + 35, y - 12, "" + getStat(1), false, null);
			renderer.drawTiles(g, icons, 0, y, 5, -1, null);
		}

		if (target != null) {
			x = SpriteMenuCanvas.screenWidth - len - 6;
			int top = y - 24;
			renderer.drawTiles(g, icons, x - 1, top, 6, -1, null);

			// Both target bars scale by the larger maximum, so they stay comparable, and the left
			// part, len minus the scaled value, is drawn grey. Example: len 30, value 40 and
			// largest maximum 80 give 15 grey and 15 coloured.
			int largestMax = Math.max(target.coords[7], target.coords[8]);
			renderer.drawPanel(x, top, len + 2, 12, g, 0, 0x663300);
			fillGradient(g, x + 1, top + 1, len, 5, len - target.coords[5]
					* len / largestMax, 0xff4f00, 0x3f3f3f, 70);
			fillGradient(g, x + 1, top + 6, len, 5, len - target.coords[6]
					* len / largestMax, 0x004fff, 0x3f3f3f, 70);
		}
		int[] used = renderer.tileGroups[icons[7] & 0x7fffffff];
		for (int i = 0; i < used.length; i++) {
			if (i >= 2) {
				break;
			}
			// Hotkey i reads the pair at values[24 + 2h], h being its 1-based value. It is skipped
			// when the skill can't be paid for, and on odd values[19] when it matches the last
			// cast skill in values[18].
			int d, m = values[24 + i] << 1;
			byte skill = values[m + 24];
			if (skill == values[18]) {
				// 只要值相同即规划为闪烁
				if (values[19] % 2 == 1)
					continue;
			}
			if (values[m + 25] <= 0
					|| board.scaledStat(skill, values[m + 25], 3) > coords[6]) {
				continue;
			}
			int group = frames[spriteIndex(skill, 0)][0] & 0x7fffffff;
			d = renderer.tileGroups[group][0] >> 20 & 0x7ff;
			// Bits 20 and up of entry i in the shared group take that field of the skill's first
			// tile group, keeping the low 20 bits, so the icon follows the bound skill.
			used[i] = (used[i] & 0x0FFFFF) | (d << 20);
			renderer.drawTiles(g, icons, 0, y, 7, i, null);
		}

	}

	/**
	 * 画一个逐行变暗的条：左边xxx宽用x1色，其余用x0色
	 * 
	 * @param g
	 * @param x, y
	 * @param xx 宽
	 * @param yy 高
	 * @param xxx 左段长度
	 * @param x0, x1 颜色
	 * @param a 每行的明暗变化
	 */
	private void fillGradient(Graphics g, int x, int y, int xx, int yy,
			int xxx, int x0, int x1, int a) {
		// Draws (yy + 1) >> 1 nested rectangles, each one pixel lower and two shorter, with shade
		// starting at -2a and rising by a. Example: yy 5 draws heights 5, 3 and 1 at shades -2a,
		// -a and 0.
		int hh = yy + 1 >> 1;
		if (xxx > 0) {
			for (int i = 0, da = -a * 2; i < hh; i++, da += a) {
				renderer.setShadedColor(g, x1, da);
				g.fillRect(x, y + i, xxx, yy - 2 * i);
			}
			x += xxx;
			xx -= xxx;
		}
		for (int i = 0, da = -a * 2; i < hh; i++, da += a) {
			renderer.setShadedColor(g, x0, da);
			g.fillRect(x, y + i, xx, yy - 2 * i);
		}
	}

	/**
	 * 读取某技能（按id）的等级
	 */
	int getStrength(int id) {
		int k = 0;
		// Returns the level of the first pair whose id matches, or 0 when none does.
		for (int j = 0; j < 8; j++) {
			k = 26 + j * 2;
			if (values[k] == id)
				return values[k + 1];
		}
		return 0;
	}

	/**
	 * Adds the equipment bonuses to health and magic, then regenerates.
	 */
	void regenerate(boolean redraw) {
		int[] hp = {0, 0, 0, 0};
		// Forces a redraw whenever health or magic is below its maximum.
		redraw |= coords[5] < coords[7] || coords[6] < coords[8];
		sumBonuses(hp);
		coords[5] += hp[2];
		coords[6] += hp[3];
		super.regenerate(redraw);
	}

	int getStat(int i) {
		// Index 4 reports -1 while coords[15] runs; indexes 0 to 3 add the equipped bonuses from
		// sumBonuses to the base stat.
		if (i == 4) {
			return coords[15] > 0 ? -1 : 0;
		}
		int hp = super.getStat(i);
		int[] bonus = {0, 0, 0, 0};
		sumBonuses(bonus);
		return hp + bonus[i];
	}

}
