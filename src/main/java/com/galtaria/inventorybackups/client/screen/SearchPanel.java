/*
 * Client-side item search panel drawn inside an AdminScreen: a query box with mode, period and
 * player chips sits above three scrollable columns of items, holders and movement trail. Typing
 * refreshes up to six registry id suggestions, and submit turns the text into a mode-prefixed
 * query that run sends through screen.runSearch with the chosen time window and optional player
 * restriction. The reply arrives through setResult or searchFailed and is kept in result, which
 * render and mouseClicked both walk with the same row geometry. Clicking an item row, holder row
 * or trail row starts a new search or opens a timeline. layout must run before any other call,
 * because it creates the edit box that the rest of the panel uses.
 */
package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.client.Formats;
import com.galtaria.inventorybackups.network.Payloads;
import com.galtaria.inventorybackups.network.SearchRows;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Item search tab: a query box with mode, period and player chips above three columns — the matching items,
 * the players who held them with their hold ranges, and the chronological trail of moves between holders.
 *
 * The search box takes an item id, a {@code name:} substring, an {@code ench:} enchantment id, or a
 * {@code #unique} fingerprint. Id suggestions appear below it while typing.
 */
final class SearchPanel {
	/**
	 * Owner that supplies the font, viewport size, scale and model, and carries out searches,
	 * timelines and tooltips.
	 */
	private final AdminScreen screen;
	/**
	 * Rebuilt on every layout call and null until the first one.
	 */
	private EditBox field;

	private enum Mode { ITEM, NAME, ENCHANTMENT, UNIQUE }
	/**
	 * Decides both the prefix that submit adds and which id pool updateSuggestions offers.
	 */
	private Mode mode = Mode.ITEM;
	private int period = 1; // index into PERIODS
	/**
	 * Takes effect only while the model has a selected player; otherwise searches cover everyone.
	 */
	private boolean onlyCurrentPlayer;

	private List<String> suggestions = List.of();
	/**
	 * Index of the highlighted suggestion; submit clamps it to the list size before use.
	 */
	private int suggestion;
	private boolean showSuggestions;
	private @Nullable Payloads.SearchResponse result;
	/**
	 * True from run until setResult or searchFailed, so that summary can show the searching text.
	 */
	private boolean searching;
	/**
	 * Pixel scroll offsets for the three columns, clamped only at zero.
	 */
	private int itemsScroll;
	private int holdersScroll;
	private int trailScroll;

	/**
	 * Panel top and column bottom in virtual coordinates; both are set in layout.
	 */
	private int y;
	private int bottom;
	private int itemsWidth;
	private int holdersWidth;

	SearchPanel(AdminScreen screen) {
		this.screen = screen;
	}

	void layout() {
		// The box is recreated here, so the typed query is carried over from the old one.
		String query = field == null ? "" : field.getValue();
		y = AdminScreen.TOP;
		bottom = screen.vh - AdminScreen.STATUS;

		field = new EditBox(screen.mc().font, 24, y + 10, 200, 9,
				Component.translatable("inventorybackups.ui.search.query"));
		field.setBordered(false);
		field.setMaxLength(64);
		field.setValue(query);
		field.setTextColor(-1644309);
		field.setHint(Component.translatable("inventorybackups.ui.search.hint")
				.withStyle(style -> style.withColor(-10722448)));

		// Items column is pinned; the rest of the width is shared by the other two.
		itemsWidth = 170;
		// The holders column takes 45% of the width left after the items column, but at least 220.
		// With vw 800 it gets (630*45)/100 = 283 and the trail gets 347; with vw 600 the floor of
		// 220 applies.
		holdersWidth = Math.max(220, (screen.vw - itemsWidth) * 45 / 100);
	}

	void focus() {
		field.setFocused(true);
	}

	boolean isTyping() {
		return field.isFocused();
	}

	void setResult(Payloads.SearchResponse response) {
		result = response;
		searching = false;
		// A new result replaces every list, so old scroll offsets would point into unrelated rows.
		itemsScroll = holdersScroll = trailScroll = 0;
	}

	void searchFailed() {
		searching = false;
	}

	// ---------- query building ----------

	private void updateSuggestions() {
		String text = field.getValue().trim().toLowerCase(Locale.ROOT);
		suggestion = 0;
		// Name and fingerprint searches have no id list to draw from, so suggestions are cleared.
		if (text.isEmpty() || mode == Mode.NAME || mode == Mode.UNIQUE) {
			suggestions = List.of();
			return;
		}
		// Enchantment ids come from the level's registry when a level is loaded; otherwise item ids are offered.
		Iterable<ResourceLocation> pool = mode == Mode.ENCHANTMENT && screen.mc().level != null
				? screen.mc().level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).keySet()
				: BuiltInRegistries.ITEM.keySet();
		// Collect matches, then rank: path starts with the query first, then shorter ids,
		// then alphabetical for determinism.
		List<String> matches = new ArrayList<>();
		for (ResourceLocation id : pool) {
			String full = id.toString();
			// An id matches when its path contains the text or the full id starts with it, so
			// "minecraft:st" still finds ids by namespace prefix.
			if (id.getPath().contains(text) || full.startsWith(text)) {
				matches.add(full);
			}
		}
		// false sorts before true, so ids whose path starts with the query come first. For
		// example, with "stone", minecraft:stone precedes minecraft:stone_bricks because it is
		// shorter, and both precede minecraft:cobblestone.
		matches.sort(Comparator.comparing((String id) -> !idPath(id).startsWith(text))
				.thenComparing(String::length)
				.thenComparing(id -> id));
		// subList is a view of the first six matches, which is enough for the popup height.
		suggestions = matches.size() > 6 ? matches.subList(0, 6) : matches;
		showSuggestions = !suggestions.isEmpty();
	}

	/** The id without its namespace. */
	private static String idPath(String id) {
		int colon = id.indexOf(':');
		// For example, "minecraft:stone" becomes "stone". A string with no colon is returned
		// whole.
		return colon < 0 ? id : id.substring(colon + 1);
	}

	private void submit() {
		String value = field.getValue().trim();
		// While the popup is open, Enter picks the highlighted suggestion instead of the raw text
		// and writes it back into the box.
		if (showSuggestions && !suggestions.isEmpty()) {
			value = suggestions.get(Math.min(suggestion, suggestions.size() - 1));
			field.setValue(value);
		}
		showSuggestions = false;
		if (value.isEmpty()) {
			return;
		}
		String query = switch (mode) {
			case ITEM -> value;
			case NAME -> "name:" + value;
			case ENCHANTMENT -> "ench:" + value;
			// Fingerprint queries always carry a leading '#', so both "ab12" and "#ab12" are sent
			// as "#ab12".
			case UNIQUE -> value.startsWith("#") ? value : "#" + value;
		};
		run(query);
	}

	private void run(String query) {
		// A null uuid means the search is not limited to one player.
		UUID restricted = onlyCurrentPlayer && screen.model.player != null ? screen.model.player.uuid() : null;
		searching = true;
		screen.runSearch(query, restricted, PERIODS[period], 0L);
	}

	// ---------- rendering ----------

	void render(GuiGraphics g, int mx, int my) {
		var font = screen.mc().font;
		int vw = screen.vw;

		// Top bar with the query box, scope chips and the result summary.
		g.fill(0, y, vw, y + 44, -15197407);
		Theme.hline(g, 0, y + 44 - 1, vw, -13946823);
		Theme.box(g, 8, y + 6, 220, 16, -15855596, field.isFocused() ? -10835457 : -13222841);
		Theme.text(g, font, Component.literal("⌕"), 12, y + 10, -7629919);
		field.render(g, mx, my, 0);

		// Chips start at x 236, eight pixels right of the 220-wide query box that begins at x 8.
		// Chips are separated by 3 pixels and groups by 12, matching the hit test in mouseClicked.
		int cx = 236;
		for (Mode candidate : Mode.values()) {
			cx += chip(g, font, cx, y + 8,
					Component.translatable("inventorybackups.ui.search.mode." + candidate.name().toLowerCase(Locale.ROOT)),
					mode == candidate) + 3;
		}
		cx += 12;
		for (int i = 0; i < PERIODS.length; i++) {
			cx += chip(g, font, cx, y + 8,
					Component.translatable("inventorybackups.ui.search.period." + PERIOD_KEYS[i]), period == i) + 3;
		}
		cx += 12;
		Component who = onlyCurrentPlayer && screen.model.player != null
				? Component.translatable("inventorybackups.ui.search.player", screen.model.player.name())
				: Component.translatable("inventorybackups.ui.search.anyone");
		// The player chip is capped at the width left before the right margin; when less than 16
		// remains, it is not drawn at all.
		chip(g, font, cx, y + 8, who, onlyCurrentPlayer, vw - 8 - cx);

		Theme.text(g, font, summary(), 8, y + 29, vw - 16, -10722448);

		// The three columns.
		int top = y + 44;
		renderItems(g, font, 0, top, itemsWidth, mx, my);
		renderHolders(g, font, itemsWidth, top, holdersWidth, mx, my);
		renderTrail(g, font, itemsWidth + holdersWidth, top, vw - itemsWidth - holdersWidth, mx, my);

		// Suggestions are drawn last and raised, so they float over the columns.
		if (showSuggestions && field.isFocused() && !suggestions.isEmpty()) {
			var pose = g.pose();
			pose.pushPose();
			// Raised in z so the popup covers item icons drawn in the columns beneath it.
			pose.translate(0, 0, 300);
			// Rows begin at sy + 1 = y + 24 and are 18 tall, which is the geometry mouseClicked
			// uses to pick a suggestion.
			int sy = y + 23;
			Theme.box(g, 8, sy, 220, suggestions.size() * 18 + 2, -15855596, -10835457);
			for (int i = 0; i < suggestions.size(); i++) {
				String id = suggestions.get(i);
				int ry = sy + 1 + i * 18;
				// A row is lit when it is the keyboard choice or under the mouse.
				boolean on = i == suggestion || mx >= 8 && mx < 228 && my >= ry && my < ry + 18;
				if (on) {
					g.fill(9, ry, 227, ry + 18, -14136717);
				}
				// Icons are drawn only for item ids; enchantment ids have no item to show.
				if (mode == Mode.ITEM) {
					BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id)).ifPresent(item ->
							g.renderItem(new ItemStack(item), 11, ry + 1));
				}
				Theme.text(g, font, Component.literal(idPath(id)), 31, ry + 5, 150,
						on ? -1644309 : -7629919);
				// Right side: the id's namespace.
				int colon = id.indexOf(':');
				Theme.textRight(g, font, Component.literal(colon < 0 ? "" : id.substring(0, colon)), 224, ry + 5,
						-10722448);
			}
			pose.popPose();
		}
	}

	/**
	 * Window lengths in milliseconds, paired by index with PERIOD_KEYS; 0 means no window. The two
	 * arrays must stay the same length and order.
	 */
	private static final long[] PERIODS = { 86_400_000L, 604_800_000L, 2_592_000_000L, 0L };
	private static final String[] PERIOD_KEYS = { "24h", "7d", "30d", "all" };

	private Component summary() {
		if (searching) {
			return Component.translatable("inventorybackups.ui.search.searching");
		}
		if (result == null) {
			return Component.translatable("inventorybackups.ui.search.intro");
		}
		long holding = result.holders().stream().filter(SearchRows.HolderRow::holdsNow).count();
		// The truncated flag picks the wording; the arguments are the query, holder count, current
		// holders and trail length.
		return Component.translatable(result.truncated() ? "inventorybackups.ui.search.summary_more"
						: "inventorybackups.ui.search.summary",
				result.query(), result.holders().size(), holding, result.trail().size());
	}

	private int chip(GuiGraphics g, Font font, int cx, int cy, Component label, boolean on) {
		return chip(g, font, cx, cy, label, on, Integer.MAX_VALUE);
	}

	private int chip(GuiGraphics g, Font font, int cx, int cy, Component label, boolean on,
			int maxWidth) {
		// Width is the label plus 10 padding, capped at maxWidth. Below 16 nothing is drawn and 0
		// is returned.
		int w = Math.min(maxWidth, font.width(label) + 10);
		if (w < 16) {
			return 0;
		}
		Theme.box(g, cx, cy, w, 13, on ? -14136717 : -14736597, on ? -10835457 : -13946823);
		Theme.text(g, font, label, cx + 5, cy + 3, w - 8, on ? -1644309 : -7629919);
		return w;
	}

	/**
	 * Draws the column title, an underline at top + 15 so lists start at top + 16, and the right
	 * divider down to bottom.
	 */
	private void header(GuiGraphics g, Font font, int x, int top, int w, Component title) {
		Theme.text(g, font, title, x + 8, top + 4, w - 16, -7629919);
		Theme.hline(g, x, top + 15, w, -13946823);
		Theme.vline(g, x + w - 1, top, bottom - top, -13946823);
	}

	private int sc(int virtual) {
		// Scissor rectangles are in real pixels, so virtual layout coordinates are multiplied by
		// the screen scale and rounded.
		return Math.round(virtual * screen.scale);
	}

	// ---------- items column ----------

	private void renderItems(GuiGraphics g, Font font, int x, int top, int w, int mx, int my) {
		header(g, font, x, top, w, Component.translatable("inventorybackups.ui.search.items"));
		if (result == null) {
			return;
		}
		int listTop = top + 16;
		g.enableScissor(sc(x), sc(listTop), sc(x + w - 1), sc(bottom));
		// Rows start above listTop by the scroll offset. The extra my >= listTop check keeps rows
		// clipped off the top from reacting to hover.
		int ry = listTop - itemsScroll;
		for (SearchRows.ItemRow item : result.items()) {
			boolean hover = mx >= x && mx < x + w - 1 && my >= ry && my < ry + 26 && my >= listTop;
			// The row whose fingerprint is the active "#" query gets a background and an accent
			// bar.
			boolean current = !item.fingerprint().isEmpty() && result.query().equals("#" + item.fingerprint());
			if (hover || current) {
				g.fill(x, ry, x + w - 1, ry + 26, -14736597);
			}
			if (current) {
				g.fill(x, ry, x + 2, ry + 26, -10835457);
			}

			// A row without a fingerprint stands for all stacks of an item, so a plain stack of
			// that item is drawn. Unique rows draw the sample stack as it is.
			ItemStack render = item.fingerprint().isEmpty() && !item.sample().isEmpty()
					? new ItemStack(item.sample().getItem()) : item.sample();
			g.renderItem(render, x + 6, ry + 5);
			Component title = render.isEmpty() ? Component.literal(item.itemId()) : render.getHoverName();
			Theme.text(g, font, title, x + 28, ry + 4, w - 34, item.fingerprint().isEmpty() ? -1644309 : -11141121);

			// Shows at most the first six characters of the fingerprint.
			String unique = item.fingerprint().substring(0, Math.min(6, item.fingerprint().length()));
			Component sub = item.fingerprint().isEmpty()
					? Component.translatable("inventorybackups.ui.search.all_stacks")
					: Component.translatable("inventorybackups.ui.search.unique", unique);
			Theme.text(g, font, sub, x + 28, ry + 14, w - 34,
					item.fingerprint().isEmpty() ? -10722448 : -4944641);
			Theme.hline(g, x, ry + 25, w - 1, -14933977);
			if (hover && !render.isEmpty()) {
				// The tooltip lines are copied into a mutable list so the trace hint can be
				// appended.
				List<Component> tooltip = new ArrayList<>(Screen.getTooltipFromItem(screen.mc(), render));
				if (!item.fingerprint().isEmpty()) {
					tooltip.add(Component.translatable("inventorybackups.ui.search.trace_hint")
							.withStyle(style -> style.withColor(-10722448)));
				}
				screen.showTooltip(tooltip, render);
			}
			ry += 26;
		}
		g.disableScissor();
	}

	// ---------- holders column ----------

	private void renderHolders(GuiGraphics g, Font font, int x, int top, int w, int mx, int my) {
		Component title = PERIODS[period] > 0
				? Component.translatable("inventorybackups.ui.search.holders_period",
						Component.translatable("inventorybackups.ui.search.period." + PERIOD_KEYS[period]))
				: Component.translatable("inventorybackups.ui.search.holders");
		header(g, font, x, top, w, title);
		if (result == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// The bar timeline runs from the window start to now. For "all" it starts at the earliest
		// positive first time among holders, or one day back when there is none.
		long from = PERIODS[period] > 0 ? now - PERIODS[period]
				: result.holders().stream().mapToLong(SearchRows.HolderRow::first).filter(t -> t > 0).min()
						.orElse(now - TimelineModel.DAY);
		int listTop = top + 16;
		g.enableScissor(sc(x), sc(listTop), sc(x + w - 1), sc(bottom));
		int ry = listTop - holdersScroll;
		boolean sectionedNow = false;
		boolean sectionedBefore = false;
		for (SearchRows.HolderRow holder : result.holders()) {
			// Section header before the first current holder and before the first past holder.
			if ((holder.holdsNow() && !sectionedNow) || (!holder.holdsNow() && !sectionedBefore)) {
				Theme.text(g, font, Component.translatable(holder.holdsNow() ? "inventorybackups.ui.search.now"
						: "inventorybackups.ui.search.before"), x + 8, ry + 4, w - 16, -10722448);
				ry += 14;
				sectionedNow |= holder.holdsNow();
				sectionedBefore |= !holder.holdsNow();
			}
			boolean hover = mx >= x && mx < x + w - 1 && my >= ry && my < ry + 26 && my >= listTop;
			if (hover) {
				g.fill(x, ry, x + w - 1, ry + 26, -14736597);
			}
			screen.playerFace(g, holder.player(), x + 6, ry + 5);
			Theme.text(g, font, Component.literal(holder.name()), x + 28, ry + 4, 90, -1644309);

			Component sub = holder.holdsNow()
					? Component.translatable("inventorybackups.ui.search.since", Formats.time(holder.first()))
					: Component.translatable("inventorybackups.ui.search.until", Formats.time(holder.last()));
			Component count = holder.holdsNow()
					? Component.literal("×" + holder.count())
					: Component.translatable("inventorybackups.ui.search.max", holder.max());
			// Secondary text starts after the name, whose width is capped at 90 like its drawn
			// width.
			int subX = x + 28 + Math.min(90, font.width(holder.name())) + 5;
			Theme.text(g, font, sub, subX, ry + 4,
					x + w - 8 - font.width(count) - 6 - subX, -10722448);
			Theme.textRight(g, font, count, x + w - 8, ry + 4, holder.holdsNow() ? -1644309 : -10722448);

			// Hold-range bar: green for a range still open, gray for past ranges.
			int tx = x + 28;
			int tw = w - 36;
			g.fill(tx, ry + 16, tx + tw, ry + 20, -15855596);
			// Ranges are flat start/end pairs; an end of Long.MAX_VALUE marks a hold that is still
			// open. A trailing unpaired value is ignored.
			long[] ranges = holder.ranges();
			for (int index = 0; index + 1 < ranges.length; index += 2) {
				// Each range is clipped to [from, now], and ranges lying fully outside are
				// skipped.
				long a = Math.max(from, ranges[index]);
				long b = Math.min(now, ranges[index + 1] == Long.MAX_VALUE ? now : ranges[index + 1]);
				if (b < from || a > now) {
					continue;
				}
				// Maps time to pixels; for example, from 0, now 1000, tw 200 and a range of 250 to
				// 500 gives ax = tx + 50 and bx = tx + 100. The Math.max guards keep the divisor
				// nonzero and make every range at least one pixel wide.
				int ax = tx + (int) ((a - from) * tw / Math.max(1, now - from));
				int bx = tx + (int) ((b - from) * tw / Math.max(1, now - from));
				g.fill(ax, ry + 16, Math.max(ax + 1, bx), ry + 20,
						ranges[index + 1] == Long.MAX_VALUE ? -11546246 : -7629919);
			}
			Theme.hline(g, x, ry + 25, w - 1, -14933977);

			if (hover) {
				screen.showTooltip(List.of(Component.literal(holder.name()),
						Component.translatable("inventorybackups.ui.search.seen",
								Formats.time(holder.first()), Formats.time(holder.last()))
								.withStyle(style -> style.withColor(-7629919)),
						Component.translatable("inventorybackups.ui.search.open_hint")
								.withStyle(style -> style.withColor(-10722448))), ItemStack.EMPTY);
			}
			ry += 26;
		}
		g.disableScissor();
	}

	// ---------- trail column ----------

	/** One row of the movement chain: an arrival at a player, with the move that led there if there is one. */
	private record ChainStep(@Nullable SearchRows.LinkRow link, UUID player, String name, long time) {}

	/**
	 * Trail rows laid out as a chain: arrival, move, arrival, move, arrival. Moves are ordered by time; a
	 * separate starting row is added only when a move's origin differs from the previous arrival.
	 */
	private List<ChainStep> chain() {
		// For example, links A→B then C→D produce rows A (start), B, C (start) and D. Links A→B
		// then B→C produce A, B, C. A link with no origin gets no start row.
		List<ChainStep> steps = new ArrayList<>();
		if (result == null) {
			return steps;
		}
		List<SearchRows.LinkRow> ordered = new ArrayList<>(result.trail());
		// Sorts a copy so the order of the response list is left untouched.
		ordered.sort(Comparator.comparingLong(SearchRows.LinkRow::time));
		UUID at = null;
		for (SearchRows.LinkRow link : ordered) {
			if (link.from() != null && !link.from().equals(at)) {
				steps.add(new ChainStep(null, link.from(), link.fromName(), link.time()));
			}
			steps.add(new ChainStep(link, link.to(), link.toName(), link.time()));
			at = link.to();
		}
		return steps;
	}

	private void renderTrail(GuiGraphics g, Font font, int x, int top, int w, int mx, int my) {
		header(g, font, x, top, w, Component.translatable("inventorybackups.ui.search.trail"));
		if (result == null) {
			return;
		}
		int listTop = top + 16;
		List<ChainStep> steps = chain();
		if (steps.isEmpty()) {
			Theme.text(g, font, Component.translatable("inventorybackups.ui.search.no_trail"), x + 8, listTop + 6,
					w - 16, -10722448);
			return;
		}
		g.enableScissor(sc(x), sc(listTop), sc(x + w - 1), sc(bottom));
		// Six pixels of top padding; each move takes 24 pixels and each arrival 18, and
		// mouseClicked walks the same sizes.
		int ry = listTop + 6 - trailScroll;
		for (ChainStep step : steps) {
			var link = step.link();
			if (link != null) {
				// The move segment: solid for exact links, dashed otherwise.
				boolean observed = link.kind().exact();
				int segmentColor = observed ? -11546246 : -868018;
				// Inexact links are drawn dashed, two pixels on and two off across the 24-pixel
				// segment.
				for (int dy = 0; dy < 24; dy++) {
					if (observed || (dy % 4) < 2) {
						g.fill(x + 15, ry + dy, x + 17, ry + dy + 1, segmentColor);
					}
				}
				boolean hover = mx >= x && mx < x + w - 1 && my >= ry && my < ry + 24 && my >= listTop;
				Theme.text(g, font, how(link), x + 24, ry + 3, w - 32, hover ? -1644309 : segmentColor);
				Theme.text(g, font, Component.literal(Formats.time(link.time()) + " · "
						+ Formats.place(link.dimension(), link.pos().getX(), link.pos().getY(), link.pos().getZ())),
						x + 24, ry + 13, w - 32, -10722448);
				if (hover) {
					screen.showTooltip(List.of(Component.translatable("inventorybackups.ui.search.open_hint")),
							ItemStack.EMPTY);
				}
				ry += 24;
			}
			// Arrival row.
			boolean hover = mx >= x && mx < x + w - 1 && my >= ry && my < ry + 18 && my >= listTop;
			screen.playerFace(g, step.player(), x + 8, ry + 1);
			// Falls back to the uuid when no name is known.
			Theme.text(g, font, Component.literal(step.name().isEmpty() ? step.player().toString() : step.name()),
					x + 30, ry + 5, w - 120, hover ? -10835457 : -1644309);
			Theme.textRight(g, font, Component.literal(Formats.time(step.time())), x + w - 8, ry + 5, -10722448);
			ry += 18;
		}
		g.disableScissor();
	}

	private static Component how(SearchRows.LinkRow link) {
		// The count prefix appears only when positive, for example "×3 ".
		Component count = Component.literal(link.count() > 0 ? "×" + link.count() + " " : "");
		return switch (link.kind()) {
			case DROP -> Component.translatable("inventorybackups.ui.search.link.drop", count);
			case DEATH_LOOT -> Component.translatable("inventorybackups.ui.search.link.death", count);
			// Shows the container id without its namespace, or "?" when there is none, and a blank
			// position when none is given.
			case CONTAINER -> Component.translatable("inventorybackups.ui.search.link.container", count,
					link.container().isEmpty() ? "?" : idPath(link.container()),
					position(link.containerPos()));
			// The gap is shown in whole seconds, truncated, so 4500 ms shows as 4.
			case PROBABLE -> Component.translatable("inventorybackups.ui.search.link.probable",
					link.gapMillis() / 1000L);
		};
	}

	private static String position(@Nullable BlockPos pos) {
		return pos == null ? "" : pos.getX() + " " + pos.getY() + " " + pos.getZ();
	}

	// ---------- input ----------

	boolean mouseClicked(double mx, double my, int button) {
		var font = screen.mc().font;
		// Popup rows start at y + 24 and are 18 tall, so a click at y + 64 selects index 2 and
		// submits it.
		if (showSuggestions && field.isFocused() && mx >= 8 && mx < 228 && my >= y + 24 && my < y + 24 + suggestions.size() * 18) {
			suggestion = (int) ((my - y - 24.0) / 18.0);
			submit();
			return true;
		}
		// Clicks inside the query box focus it and pass through so the cursor can be placed.
		if (my >= y + 6 && my < y + 22 && mx >= 8 && mx < 228) {
			field.setFocused(true);
			field.mouseClicked(mx, my, button);
			return true;
		}
		// Any other click leaves the box and closes the popup.
		field.setFocused(false);
		showSuggestions = false;

		// The chip row spans y + 8 to y + 21. Widths are recomputed exactly as render lays them
		// out and must stay in step with it.
		if (my >= y + 8 && my < y + 21) {
			int cx = 236;
			for (Mode candidate : Mode.values()) {
				int w = font.width(Component.translatable("inventorybackups.ui.search.mode."
						+ candidate.name().toLowerCase(Locale.ROOT))) + 10;
				if (mx >= cx && mx < cx + w) {
					mode = candidate;
					// Refreshes the suggestion pool for the new mode but keeps it hidden until the
					// next keystroke.
					updateSuggestions();
					showSuggestions = false;
					return true;
				}
				cx += w + 3;
			}
			cx += 12;
			for (int i = 0; i < PERIODS.length; i++) {
				int w = font.width(Component.translatable("inventorybackups.ui.search.period." + PERIOD_KEYS[i])) + 10;
				if (mx >= cx && mx < cx + w) {
					period = i;
					// Changing the window reruns the last query so the columns match the new
					// chips.
					if (result != null) {
						run(result.query());
					}
					return true;
				}
				cx += w + 3;
			}
			cx += 12;
			// Anything right of the period chips toggles the player filter, and only while a
			// player is selected.
			if (mx >= cx && screen.model.player != null) {
				onlyCurrentPlayer = !onlyCurrentPlayer;
				if (result != null) {
					run(result.query());
				}
			}
			return true;
		}

		// Clicks are consumed even when they miss every row, so they never reach the screen behind
		// the panel.
		if (result == null || my < y + 44 + 16) {
			return true;
		}
		if (mx < itemsWidth) {
			// Clicking a unique item traces its fingerprint.
			int ry = y + 44 + 16 - itemsScroll;
			for (SearchRows.ItemRow item : result.items()) {
				// Only unique rows trace; rows standing for all stacks ignore clicks.
				if (my >= ry && my < ry + 26 && !item.fingerprint().isEmpty()) {
					run("#" + item.fingerprint());
					return true;
				}
				ry += 26;
			}
		} else if (mx < itemsWidth + holdersWidth) {
			// A holder row opens that player's timeline at their last snapshot with the item; for past
			// holders, one millisecond before it.
			int ry = y + 44 + 16 - holdersScroll;
			boolean sectionedNow = false;
			boolean sectionedBefore = false;
			for (SearchRows.HolderRow holder : result.holders()) {
				if ((holder.holdsNow() && !sectionedNow) || (!holder.holdsNow() && !sectionedBefore)) {
					ry += 14;
					sectionedNow |= holder.holdsNow();
					sectionedBefore |= !holder.holdsNow();
				}
				if (my >= ry && my < ry + 26) {
					// Current holders open at their last time; past holders open one millisecond
					// earlier.
					screen.openTimeline(holder.player(), holder.name(),
							holder.holdsNow() ? holder.last() : holder.last() - 1);
					return true;
				}
				ry += 26;
			}
		} else {
			// A trail row opens that player's timeline one millisecond after the step's time.
			int ry = y + 44 + 16 + 6 - trailScroll;
			// Follows renderTrail's row sizes. A move row opens the arriving player one
			// millisecond after the move, and an arrival row does the same after the step time.
			for (ChainStep step : chain()) {
				if (step.link() != null) {
					if (my >= ry && my < ry + 24) {
						screen.openTimeline(step.player(), step.name(), step.link().time() + 1);
						return true;
					}
					ry += 24;
				}
				if (my >= ry && my < ry + 18) {
					screen.openTimeline(step.player(), step.name(), step.time() + 1);
					return true;
				}
				ry += 18;
			}
		}
		return true;
	}

	boolean mouseScrolled(double mx, double my, double delta) {
		// One scroll notch moves one 26-pixel row; positive delta scrolls toward the top.
		int step = (int) (delta * 26);
		if (mx < itemsWidth) {
			itemsScroll = Math.max(0, itemsScroll - step);
		} else if (mx < itemsWidth + holdersWidth) {
			holdersScroll = Math.max(0, holdersScroll - step);
		} else {
			trailScroll = Math.max(0, trailScroll - step);
		}
		return true;
	}

	boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Keys go to the rest of the screen unless the query box has focus.
		if (!field.isFocused()) {
			return false;
		}
		switch (keyCode) {
			// The first Escape closes the popup; a second one leaves the box.
			case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> {
				if (showSuggestions) {
					showSuggestions = false;
				} else {
					field.setFocused(false);
				}
				return true;
			}
			case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> {
				submit();
				return true;
			}
			case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> {
				// Down reopens the popup and advances the choice, stopping at the last entry.
				suggestion = Math.min(suggestions.size() - 1, suggestion + 1);
				showSuggestions = true;
				return true;
			}
			case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> {
				suggestion = Math.max(0, suggestion - 1);
				return true;
			}
			default -> { }
		}
		String before = field.getValue();
		boolean handled = field.keyPressed(keyCode, scanCode, modifiers);
		// Suggestions are refreshed only when the text changed, as with Backspace, and not on
		// cursor moves.
		if (!before.equals(field.getValue())) {
			updateSuggestions();
		}
		return handled;
	}

	boolean charTyped(char codePoint, int modifiers) {
		if (!field.isFocused()) {
			return false;
		}
		boolean handled = field.charTyped(codePoint, modifiers);
		// Every typed character refreshes suggestions, even one the box rejected.
		updateSuggestions();
		return handled;
	}
}
