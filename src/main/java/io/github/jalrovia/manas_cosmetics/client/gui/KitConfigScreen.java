package io.github.jalrovia.manas_cosmetics.client.gui;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.network.KitBuilderPayloads;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Second page of the kit builder: configures the claimable ranks, display name and
 * claim cooldown, then saves. Reached from {@link KitBuilderScreen}'s Configure button,
 * which hands in the in-progress selection ({@code cosmetics}/{@code name}/cooldown) and
 * the full rank {@code availableGroups} roster so this page can re-open
 * {@link KitBuilderScreen} to go back *without* losing what was picked.
 */
public class KitConfigScreen extends class_437 {
	// --- Window metrics ------------------------------------------------------
	private static final int WIDTH = 300;
	private static final int HEIGHT = 210;
	private static final int HEADER_H = 14;

	/**
	 * One list row's height.
	 */
	private static final int ROW_H = 12;

	// --- Palette (matches KitBuilderScreen) ----------------------------------
	private static final int COL_OVERLAY = 0xA0000000;
	private static final int COL_PANEL = 0xFF1E2E40;
	private static final int COL_INNER = 0xFF111E2C;
	private static final int COL_HEADER = 0xFF182437;
	private static final int COL_BORDER_DK = 0xFF080F18;
	private static final int COL_BORDER_LT = 0xFF4D9FE0;
	private static final int COL_TITLE = 0xFFAAE4FF;
	private static final int COL_TEXT = 0xFFE8F2FF;
	private static final int COL_TEXT_DIM = 0xFFBBDEF7;
	private static final int COL_ADDED = 0xFF88FF88;
	private static final int COL_ROW_HOVER = 0x40FFFFFF;
		private final String kitId;
		private final java.util.List<String> cosmetics;              // carried through, saved as-is
		private final java.util.LinkedHashSet<String> selectedGroups = new java.util.LinkedHashSet<>();
		private final java.util.List<String> availableGroups = new java.util.ArrayList<>();   // the roster passed in, used to go BACK
		private final java.util.List<String> groupOptions = new java.util.ArrayList<>();      // full "add a rank" list (availableGroups + already-selected ranks)

		private String name;
		private int cooldownSeconds;

		private class_342 nameBox;
		private class_342 cooldownBox;

		// Resolved per-init geometry, shared with the render + click handling.
		private int guiLeft;
		private int guiTop;
		private int listTop;
		private int listBottom;
		private int listX;
		private int listW;
		private int visibleRows;
		private int groupScroll = 0;

		public KitConfigScreen(String kitId, java.util.List<String> cosmetics, String name,
							   java.util.List<String> groups, java.util.List<String> availableGroups, int cooldownSeconds) {
			super(class_2561.method_43470("Kit Settings"));
			this.kitId = kitId;
			this.cosmetics = new java.util.ArrayList<>(cosmetics);
			this.name = name;
			this.cooldownSeconds = cooldownSeconds;
			// Ranks are stored trimmed and lower-cased, so " VIP " and "vip" count as one. Null
			// and blank entries are dropped.
			for (String group : groups)
				addNormalised(this.selectedGroups, group);
			java.util.LinkedHashSet<String> avail = new java.util.LinkedHashSet<>();
			for (String group : availableGroups)
				addNormalised(avail, group);
			// Stays roster-only (normalised, deduplicated); this is what back() hands to the
			// builder.
			this.availableGroups.addAll(avail);
			// Full list = the rank roster plus whatever's already selected, sorted.
			java.util.TreeSet<String> opts = new java.util.TreeSet<>();
			// groupOptions is the sorted union, so a selected rank missing from the roster still
			// shows and can be unticked.
			opts.addAll(this.availableGroups);
			opts.addAll(this.selectedGroups);
			this.groupOptions.addAll(opts);
		}

		private static void addNormalised(java.util.Collection<String> out, String raw) {
			if (raw == null)
				return;
			// Locale.ROOT keeps lower-casing independent of the client's language.
			String t = raw.trim().toLowerCase(java.util.Locale.ROOT);
			if (!t.isEmpty())
				out.add(t);
		}

		@Override
		protected void method_25426() {
			this.guiLeft = (this.field_22789 - WIDTH) / 2;
			this.guiTop = (this.field_22790 - HEIGHT) / 2;

			// Layout: title strip, then a label over each field, then the rank list filling
			// down to the pinned buttons.
			int x = this.guiLeft + 12;
			int w = WIDTH - 24;

			// Boxes are 16px tall, with each label drawn 11px above its box in drawFrame. The
			// offsets 14/48 here and 3/37 there must move together.
			this.nameBox = this.field(x, this.guiTop + HEADER_H + 14, w, "Display name", this.name);
			this.cooldownBox = this.field(x, this.guiTop + HEADER_H + 48, w, "Claim cooldown (seconds)",
					Integer.toString(this.cooldownSeconds));

			this.listX = x;
			this.listW = w;
			// listTop = guiTop + 100 and listBottom = guiTop + 178, giving 78px, so 6 full rows.
			// At least one row is kept if the space shrinks.
			this.listTop = this.guiTop + HEADER_H + 86;
			int by = this.guiTop + HEIGHT - 26;   // buttons pinned to the bottom edge
			this.listBottom = by - 6;             // the rank list runs from listTop to just above them
			this.visibleRows = Math.max(1, (this.listBottom - this.listTop) / ROW_H);

			this.method_37063(class_4185.method_46430(class_2561.method_43470("← Back"), b -> this.back())
					.method_46434(this.guiLeft + 12, by, 80, 20).method_46431());
			this.method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> this.save())
					.method_46434(this.guiLeft + WIDTH - 132, by, 120, 20).method_46431());
		}

		private class_342 field(int x, int y, int w, String hint, String value) {
			class_342 box = new class_342(this.field_22793, x, y, w, 16, class_2561.method_43470(hint));
			box.method_1880(128);
			// A null value shows as an empty box.
			box.method_1852(value == null ? "" : value);
			this.method_37063(box);
			return box;
		}

		private int parseCooldown() {
			try {
				// Blank, non-numeric or out-of-int-range text gives 0, and so does any negative:
				// "-5" → 0, " 30 " → 30.
				return Math.max(0, Integer.parseInt(this.cooldownBox.method_1882().trim()));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * Send a {@link KitBuilderPayloads.SaveKitC2SPayload} to the server and close.
		 */
		private void save() {
			// The name is trimmed, and the cosmetics go out exactly as received from the builder.
			NetworkManager.sendToServer(new KitBuilderPayloads.SaveKitC2SPayload(
					this.kitId, this.nameBox.method_1882().trim(), this.cosmetics,
					new java.util.ArrayList<>(this.selectedGroups), parseCooldown()));
			this.method_25419();
		}

		/**
		 * Return to the kit builder, carrying all state with it.
		 */
		private void back() {
			// Reads the boxes' current text so edits survive going back. An unparseable cooldown
			// returns as 0.
			class_310.method_1551().method_1507(new KitBuilderScreen(this.kitId, this.nameBox.method_1882().trim(),
					this.cosmetics, new java.util.ArrayList<>(this.selectedGroups), this.availableGroups,
					parseCooldown()));
		}

		/**
		 * Toggle a rank from {@link #groupOptions}.
		 */
		@Override
		public boolean method_25402(double mx, double my, int button) {
			// With no options the area shows the placeholder text, so clicks there fall through.
			if (button == 0 && !this.groupOptions.isEmpty() && mx >= this.listX && mx < this.listX + this.listW
					&& my >= this.listTop && my < this.listTop + this.visibleRows * ROW_H) {
				int row = (int) ((my - this.listTop) / ROW_H);
				int idx = this.groupScroll + row;
				if (idx >= 0 && idx < this.groupOptions.size()) {
					String grp = this.groupOptions.get(idx);
					// Toggle: remove if present, otherwise add. Insertion order is the order sent
					// on save.
					if (!this.selectedGroups.remove(grp))
						this.selectedGroups.add(grp);
					return true;
				}
			}
			return super.method_25402(mx, my, button);
		}

		/**
		 * Scroll the rank list only.
		 */
		@Override
		public boolean method_25401(double mx, double my, double sx, double sy) {
			// The wheel area runs to listBottom, 6px past the last full row that clicks accept.
			if (mx >= this.listX && mx < this.listX + this.listW && my >= this.listTop && my < this.listBottom) {
				int max = Math.max(0, this.groupOptions.size() - this.visibleRows);
				this.groupScroll = clamp((int) (this.groupScroll - sy), 0, max);
				return true;
			}
			return super.method_25401(mx, my, sx, sy);
		}

		// No-op: the base render calls this before the widgets, over the panel; the translucent
		// backdrop over the whole screen is drawn first in method_25394 instead.
		@Override
		public void method_25420(final class_332 graphics, final int mouseX, final int mouseY,
								 final float partialTick) {
		}

		@Override
		public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
			g.method_25294(0, 0, this.field_22789, this.field_22790, COL_OVERLAY);
			this.drawFrame(g, mouseX, mouseY);
			// Widgets after the frame, so the boxes and buttons draw over the panel.
			super.method_25394(g, mouseX, mouseY, partialTick);
		}

		private void drawFrame(final class_332 g, final int mouseX, final int mouseY) {
			final int x0 = this.guiLeft;
			final int y0 = this.guiTop;
			g.method_25294(x0 - 1, y0 - 1, x0 + WIDTH + 1, y0 + HEIGHT + 1, COL_BORDER_DK);
			g.method_25294(x0, y0, x0 + WIDTH, y0 + HEIGHT, COL_BORDER_LT);
			g.method_25294(x0 + 1, y0 + 1, x0 + WIDTH - 1, y0 + HEIGHT - 1, COL_PANEL);

			g.method_25294(x0 + 1, y0 + 1, x0 + WIDTH - 1, y0 + HEADER_H, COL_HEADER);
			g.method_51433(this.field_22793, "Kit Settings: " + this.kitId + "  (" + this.cosmetics.size() + " cosmetic(s))",
					x0 + 5, y0 + (HEADER_H - 8) / 2, COL_TITLE, true);

			// A section title over each field; the rank list gets a filled frame.
			g.method_51433(this.field_22793, "Display name", this.guiLeft + 12, this.guiTop + HEADER_H + 3, COL_TEXT_DIM, false);
			g.method_51433(this.field_22793, "Claim cooldown (seconds)", this.guiLeft + 12, this.guiTop + HEADER_H + 37, COL_TEXT_DIM, false);
			// listTop - 11 keeps the rank heading the same 11px above its list as the field
			// labels.
			g.method_51433(this.field_22793, "Claim ranks (click a rank to toggle)", this.guiLeft + 12, this.listTop - 11,
					COL_TEXT_DIM, false);
			// Filled to listBottom, so the panel reaches past the last full row.
			g.method_25294(this.listX, this.listTop, this.listX + this.listW, this.listBottom, COL_INNER);

			if (!this.groupOptions.isEmpty()) {
				for (int i = 0; i < this.visibleRows; i++) {
					int idx = this.groupScroll + i;
					if (idx >= this.groupOptions.size())
						break;
					String grp = this.groupOptions.get(idx);
					int ry = this.listTop + i * ROW_H;
					boolean sel = this.selectedGroups.contains(grp);
					if (mouseX >= this.listX && mouseX < this.listX + this.listW && mouseY >= ry && mouseY < ry + ROW_H) {
						g.method_25294(this.listX, ry, this.listX + this.listW, ry + ROW_H, COL_ROW_HOVER);
					}
					g.method_51433(this.field_22793, sel ? "[x]" : "[ ]", this.listX + 3, ry + 2, sel ? COL_ADDED : COL_TEXT_DIM, false);
					// listW - 30 = 246px for the name after the marker column.
					g.method_51433(this.field_22793, trim(grp, this.listW - 30), this.listX + 24, ry + 2, sel ? COL_ADDED : COL_TEXT, false);
				}
			} else {
				g.method_51433(this.field_22793, "No LuckPerms groups found.", this.listX + 4, this.listTop + 4, COL_TEXT_DIM, false);
				g.method_51433(this.field_22793, "Set ranks with /kit setgroups,", this.listX + 4, this.listTop + 16, COL_TEXT_DIM, false);
				g.method_51433(this.field_22793, "or install LuckPerms.", this.listX + 4, this.listTop + 28, COL_TEXT_DIM, false);
			}
		}

		/**
		 * Truncate {@code s} with ".." so it fits within {@code maxW} pixels.
		 */
		private String trim(String s, int maxW) {
			if (this.field_22793.method_1727(s) <= maxW)
				return s;
			return this.field_22793.method_27523(s, maxW - this.field_22793.method_1727("..")) + "..";
		}

		@Override
		public boolean method_25421() {
			return false;
		}

		private static int clamp(int v, int lo, int hi) {
			return v < lo ? lo : Math.min(v, hi);
		}
	}
