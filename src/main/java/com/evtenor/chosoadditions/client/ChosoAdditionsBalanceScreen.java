/*
 * Shows a scrollable, searchable editor for a list of balance entries, grouped into categories in
 * a left column with one edit box or on/off button per entry on the right. Typed values are kept
 * as text in `edits` and each changed key is recorded in `dirty`. The category list, the filtered
 * entry list and the row widgets are rebuilt whenever the mode, the search text, the selected
 * category or the scroll offset changes. Apply sends only dirty, valid values, either to the
 * server as a network message or, for the client-side variant, to the local visual settings. Reset
 * either restores defaults for the simple keys or asks for a full reset.
 */
package com.evtenor.chosoadditions.client;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalanceEntry;
import com.evtenor.chosoadditions.network.ApplyChosoAdditionsBalanceMessage;
import com.evtenor.chosoadditions.network.ChosoAdditionsNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ChosoAdditionsBalanceScreen extends Screen {
    private static final int BG = -300873974;
    private static final int PANEL = -803335913;
    private static final int LINE = -4703654;
    private static final int MUTED = -4681571;
    private static final int TEXT = -4622;
    private static final int BAD = -11930;
    /**
     * Layout offsets in pixels, shared by the drawing code and the click and scroll hit tests so
     * that drawn rows and clickable rows line up.
     */
    private static final int CATEGORY_X_OFFSET = 10;
    private static final int MAX_CATEGORY_WIDTH = 154;
    private static final int MAX_MAIN_X_OFFSET = 190;
    private static final int RIGHT_PAD = 22;
    /**
     * One horizontal strip of 14-pixel icon cells; `drawAbilityIcon` picks a cell by index.
     */
    private static final ResourceLocation ABILITY_ICONS = new ResourceLocation("cursedfate", "textures/screens/abilities.png");
    /**
     * Keys shown in Simple mode; every other key counts as advanced. A Reset in Simple mode on the
     * server screen restores defaults only for these keys.
     */
    private static final Set<String> SIMPLE_KEYS = Set.of(
            "passive.enabled", "target.affect_players", "target.affect_mobs", "stacking.duration_ticks", "stacking.max_amplifier",
            "damage.tick_interval_ticks", "damage.base_tick_damage", "damage.per_amplifier_damage", "damage.can_kill",
            "movement.slow_per_amplifier", "movement.max_slow", "rct.enabled", "rct.held_bar_gain_multiplier",
            "rct.burst_bar_gain_multiplier", "rct.giving_bar_gain_multiplier", "frs.refresh_effects_enabled", "frs.effects",
            "orbs.enabled", "orbs.require_death_painting", "orbs.max_count", "orbs.lifetime_ticks", "orbs.supernova_ce_base_cost",
            "orbs.supernova_explode_cooldown", "orbs.chant_ce_cost", "orbs.chant_target_range", "orbs.chant_base_damage",
            "orbs.chant_damage_per_orb", "orbs.chant_stun_ticks_per_orb", "orbs.chant_max_orbs_counted", "orbs.chant_cooldown",
            "orbs.supernova_self_damage_min", "orbs.supernova_self_damage_max", "orbs.convergence_ce_per_tick",
            "orbs.convergence_ce_per_orb", "orbs.convergence_ce_cap", "orbs.convergence_max_orbs",
            "orbs.convergence_cast_cooldown", "orbs.convergence_cancel_on_hit", "orbs.convergence_hit_cancel_cooldown",
            "orbs.rain_value", "orbs.rain_duration_ticks", "orbs.rain_radius", "orbs.rain_ground_bm_speed_multiplier",
            "orbs.rain_ground_other_speed_multiplier", "orbs.blood_rain_ce_cost_multiplier", "orbs.blood_rain_cooldown",
            "orbs.rain_explosion_enabled", "orbs.rain_explosion_orb_cost", "orbs.rain_explosion_damage_multiplier",
            "orbs.rain_explosion_radius_multiplier", "orbs.rain_explosion_push_multiplier", "orbs.rain_explosion_pulses",
            "orbs.explosion_radius", "orbs.explosion_base_damage", "orbs.explosion_damage_per_orb", "orbs.explosion_push",
            "orbs.explosion_stun_ticks",
            "melee_orbs.enabled", "melee_orbs.chance", "melee_orbs.cooldown_ticks", "melee_orbs.minimum_hit_damage",
            "meteor.orb_charges_enabled", "meteor.orb_charge_cost",
            "slicing.cooldown_reduction_per_orb", "slicing.cooldown_reduction_max_orbs", "slicing.flow_ce_discount_per_orb",
            "slicing.ground_orb_value_enabled", "slicing.ground_orb_max_value", "slicing.ground_explosion_damage_multiplier",
            "slicing.chant_interaction_enabled", "slicing.chant_explosion_damage_multiplier",
            "slicing.chant_explosion_radius_multiplier", "slicing.chant_explosion_push_multiplier",
            "slicing.chant_explosion_bonus_stun_ticks",
            "pb.orb_cost", "pb.feint_enabled", "pb.feint_max_charge_ticks", "pb.feint_cooldown",
            "pb.feint_refund_ce_per_tick", "pb.buffed_min_charge_ticks", "pb.full_ce_cost_charge_ticks",
            "pb.ce_per_charge_tick", "pb.interrupt_lock_ticks", "pb.buffed_damage",
            "pb.buffed_release_ce_cost", "pb.buffed_range", "pb.buffed_hitbox", "pb.buffed_cooldown",
            "pb.buffed_hit_pulses",
            "secret_slash.enabled", "secret_slash.required_orbs", "secret_slash.granted_charges",
            "secret_slash.feint_window_ticks", "secret_slash.target_range", "secret_slash.total_pb_damage_multiplier",
            "secret_slash.stun_ticks", "secret_slash.cooldown", "secret_slash.final_pb_cooldown",
            "flow_three.heal_enabled", "flow_three.heal_amount", "flow_three.ce_refund", "flow_three.cooldown",
            "water.cancel_blood_moves_underwater", "water.blood_rain_usable_underwater",
            "water.rain_suppresses_water_counter", "water.splash_clears_orbs", "water.splash_clear_radius");
    /**
     * Copy of the entries passed in, so later changes to the caller's list do not affect this
     * screen.
     */
    private final List<ChosoAdditionsBalanceEntry> entries;
    private final List<String> categories = new ArrayList<>();
    /**
     * Current text for each key exactly as typed, which may be invalid. Validation happens in
     * `isValid` and again when Apply is pressed.
     */
    private final Map<String, String> edits = new LinkedHashMap<>();
    /**
     * Keys the user has touched since opening, in touch order; only these are sent on Apply. It is
     * cleared only after a client-side apply.
     */
    private final Set<String> dirty = new LinkedHashSet<>();
    /**
     * Rows currently on screen, so their widgets can be removed before the next rebuild and
     * hovered for tooltips.
     */
    private final List<Row> visibleRows = new ArrayList<>();
    /**
     * True for the local visual-settings variant: every entry is visible, there is no mode button,
     * and Apply writes locally instead of sending a message.
     */
    private final boolean clientSettings;
    /**
     * Selected category name, or null when no category matches the mode and search.
     */
    private String category;
    private String status;
    private EditBox search;
    private Button modeButton;
    /**
     * Index in the filtered list of the first visible row; clamped in `rebuildRows` and when
     * scrolling.
     */
    private int scroll;
    private int categoryScroll;
    /**
     * Countdown set to 40 by Apply and decremented each tick; "Saved" is drawn only while it is
     * positive and `status` is blank.
     */
    private int savedTicks;
    private boolean advancedMode;

    public ChosoAdditionsBalanceScreen(List<ChosoAdditionsBalanceEntry> entries, String status) {
        this(entries, status, false);
    }

    /**
     * Null entries or status become empty. Each key's starting text is its string value for text
     * entries and the formatted number otherwise; a repeated key keeps the later entry's text.
     */
    public ChosoAdditionsBalanceScreen(List<ChosoAdditionsBalanceEntry> entries, String status, boolean clientSettings) {
        super(Component.m_237113_("Choso Addditions"));
        this.entries = new ArrayList<>(entries == null ? List.of() : entries);
        this.status = status == null ? "" : status;
        this.clientSettings = clientSettings;
        for (ChosoAdditionsBalanceEntry entry : this.entries) {
            edits.put(entry.key(), entry.text() ? entry.stringValue() : format(entry.value()));
        }
        refreshCategories();
    }

    @Override
    protected void m_7856_() {
        // Cleared without removing widgets, so the `rebuildRows` call below does not try to remove
        // row widgets left over from an earlier layout.
        visibleRows.clear();
        int outerX = left();
        int outerY = top();
        int outerW = panelWidth();
        int mainOffset = mainXOffset();
        if (!clientSettings) {
            // Placed at the top right, 10 px in from the edge. Toggling it resets both scroll
            // offsets and recomputes categories, because the set of visible entries changes.
            modeButton = new ChosoAdditionsButton(outerX + outerW - 82, outerY + 7, 72, 20, modeText(), button -> {
                advancedMode = !advancedMode;
                categoryScroll = 0;
                scroll = 0;
                refreshCategories();
                modeButton.m_93666_(modeText());
                rebuildRows();
            });
            m_142416_(modeButton);
        }
        // Below 420 px of panel width the search box takes the label's space; `drawFrame` draws
        // the "Search" label under the same condition.
        int searchLabelWidth = outerW < 420 ? 0 : 43;
        search = new EditBox(f_96547_, outerX + mainOffset + searchLabelWidth, outerY + 31, Math.max(48, outerW - mainOffset - RIGHT_PAD - searchLabelWidth), 18, Component.m_237113_("Search settings"));
        search.m_94199_(64);
        // Each edit to the search text re-filters both categories and rows from the top.
        search.m_94151_(value -> {
            scroll = 0;
            categoryScroll = 0;
            refreshCategories();
            rebuildRows();
        });
        m_142416_(search);

        int buttonY = outerY + panelHeight() - 28;
        // The server screen can always switch to the client one. Going the other way needs a
        // player that passes the same level-2 check that `switchMenu` requires.
        boolean canSwitch = !clientSettings || (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2));
        if (canSwitch) {
            m_142416_(new ChosoAdditionsButton(outerX + 10, buttonY, 58, 20, Component.m_237113_(clientSettings ? "Server" : "Client"), button -> switchMenu()));
        }
        // The three 58-px buttons are spaced 64 px apart from the right edge, leaving 6-px gaps
        // and a 12-px right margin.
        m_142416_(new ChosoAdditionsButton(outerX + outerW - 198, buttonY, 58, 20, Component.m_237113_("Apply"), button -> apply(false)));
        m_142416_(new ChosoAdditionsButton(outerX + outerW - 134, buttonY, 58, 20, Component.m_237113_("Reset"), button -> apply(true)));
        m_142416_(new ChosoAdditionsButton(outerX + outerW - 70, buttonY, 58, 20, Component.m_237113_("Close"), button -> m_7379_()));

        rebuildRows();
    }

    /**
     * Removes the previous row widgets, clamps `scroll` to the filtered list, then builds at most
     * `maxRows()` new widgets. Example: 30 entries with 12 rows fit gives a scroll range of 0 to
     * 18.
     */
    private void rebuildRows() {
        for (Row row : visibleRows) {
            if (row.editBox != null) {
                m_169411_(row.editBox);
            }
            if (row.toggleButton != null) {
                m_169411_(row.toggleButton);
            }
        }
        visibleRows.clear();
        List<ChosoAdditionsBalanceEntry> list = filtered();
        int maxRows = maxRows();
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - maxRows)));
        int x = left() + mainXOffset();
        // Controls start at top+65 plus 25 per row, which places them inside the 23-px row bands
        // that `drawRows` paints from top+59.
        int y = top() + 62;
        int w = panelWidth() - mainXOffset() - RIGHT_PAD;
        for (int i = 0; i < maxRows && scroll + i < list.size(); i++) {
            ChosoAdditionsBalanceEntry entry = list.get(scroll + i);
            int controlWidth = controlWidth(entry, w);
            int controlX = x + w - controlWidth - 10;
            int controlY = y + i * 25 + 3;
            // Toggle entries get a button instead of an edit box, so their text in `edits` is only
            // ever "0" or "1" once clicked.
            if (isToggle(entry)) {
                Button toggle = new ChosoAdditionsButton(controlX, controlY, controlWidth, 18, toggleText(entry), button -> {
                    // The current state comes from the edited text, falling back to the entry's
                    // value when that text does not parse; a value of 0.5 or more counts as on and
                    // is flipped to "0".
                    boolean on = parseDouble(edits.getOrDefault(entry.key(), format(entry.value())), entry.value()) >= 0.5D;
                    edits.put(entry.key(), on ? "0" : "1");
                    dirty.add(entry.key());
                    button.m_93666_(toggleText(entry));
                });
                visibleRows.add(new Row(entry, null, toggle));
                m_142416_(toggle);
            } else {
                EditBox box = new EditBox(f_96547_, controlX, controlY, controlWidth, 18, Component.m_237113_(entry.label()));
                // Text entries allow 512 characters, the same limit `isValid` checks; numeric
                // entries allow 16.
                box.m_94199_(entry.text() ? 512 : 16);
                if (!entry.text()) {
                    // Numeric boxes reject keystrokes that would leave an unparsable string,
                    // except for empty input or a lone "-".
                    box.m_94153_(ChosoAdditionsBalanceScreen::numberFilter);
                }
                box.m_94144_(edits.getOrDefault(entry.key(), format(entry.value())));
                // Every change is stored and marked dirty even if invalid; invalid values are then
                // skipped by `apply`.
                box.m_94151_(value -> {
                    edits.put(entry.key(), value);
                    dirty.add(entry.key());
                });
                visibleRows.add(new Row(entry, box, null));
                m_142416_(box);
            }
        }
    }

    @Override
    public void m_86600_() {
        // Counts down the "Saved" indicator and advances the search box and every visible edit box
        // once per tick.
        if (savedTicks > 0) {
            savedTicks--;
        }
        if (search != null) {
            search.m_94120_();
        }
        for (Row row : visibleRows) {
            if (row.editBox != null) {
                row.editBox.m_94120_();
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background, frame, categories and row bands come first, then the
        // inherited call draws the widgets on top, and tooltips go last so nothing covers them.
        m_280273_(graphics);
        drawFrame(graphics);
        drawCategories(graphics, mouseX, mouseY);
        drawRows(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawHints(graphics, mouseX, mouseY);
    }

    private void drawFrame(GuiGraphics graphics) {
        int x = left();
        int y = top();
        int w = panelWidth();
        int h = panelHeight();
        graphics.m_280509_(0, 0, f_96543_, f_96544_, -1476395008);
        graphics.m_280509_(x, y, x + w, y + h, BG);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        graphics.m_280509_(x, y, x + w, y + 1, LINE);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, -1715979686);
        graphics.m_280509_(x, y, x + 1, y + h, -860341670);
        graphics.m_280056_(f_96547_, "Choso Addditions", x + 12, y + 9, TEXT, true);
        if (clientSettings) {
            graphics.m_280056_(f_96547_, "Client vfx", x + 116, y + 9, MUTED, false);
        }
        if (w >= 420) {
            graphics.m_280056_(f_96547_, "Search", x + mainXOffset(), y + 36, MUTED, false);
        }
        // A non-blank status always wins over the "Saved" indicator.
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, status, x + w - 252, y + h - 22, -8519760, false);
        } else if (savedTicks > 0) {
            graphics.m_280056_(f_96547_, "Saved", x + w - 242, y + h - 22, -8519760, false);
        }
    }

    private void drawCategories(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = left() + CATEGORY_X_OFFSET;
        int y = top() + 32;
        int categoryWidth = categoryWidth();
        int perPage = categoryPageSize();
        // Clamped every frame because the category list can shrink after a search or mode change;
        // the click handler relies on this clamped value.
        categoryScroll = Mth.m_14045_(categoryScroll, 0, Math.max(0, categories.size() - perPage));
        int start = categoryScroll;
        int end = Math.min(categories.size(), start + perPage);
        for (int i = start; i < end; i++) {
            String name = categories.get(i);
            int rowY = y + (i - start) * 18;
            boolean active = name.equals(category);
            // The hover test includes the right edge and excludes the bottom edge, matching the
            // click test in the mouse-press handler.
            boolean hover = mouseX >= x && mouseX <= x + categoryWidth && mouseY >= rowY && mouseY < rowY + 16;
            int bg = active ? -1437983957 : hover ? -2143016396 : 807342616;
            graphics.m_280509_(x, rowY, x + categoryWidth, rowY + 16, bg);
            drawCategoryIcon(graphics, name, x + 3, rowY);
            drawFittedString(graphics, categoryLabel(name), x + 23, rowY + 4, active ? TEXT : MUTED, categoryWidth - 29);
        }
        // Page size counts rows of 18 px, so the track is 18 px per visible category.
        drawScrollbar(graphics, x + categoryWidth - 4, y, perPage * 18, categories.size(), perPage, categoryScroll);
    }

    private void drawRows(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = left() + mainXOffset();
        int y = top() + 54;
        int w = panelWidth() - mainXOffset() - RIGHT_PAD;
        List<ChosoAdditionsBalanceEntry> list = filtered();
        // Rows narrower than 330 px omit the min–max range text, which is drawn 170 px from the
        // right and would collide with the label.
        boolean compact = w < 330;
        for (int i = 0; i < visibleRows.size(); i++) {
            Row row = visibleRows.get(i);
            ChosoAdditionsBalanceEntry entry = row.entry;
            int rowY = y + 5 + i * 25;
            int controlWidth = controlWidth(entry, w);
            int controlX = x + w - controlWidth - 10;
            // Labels get whatever room is left of the control minus 18 px, but never less than 72
            // px; `drawFittedString` shrinks them to fit.
            int labelMax = Math.max(72, controlX - x - 18);
            int bg = i % 2 == 0 ? 1075909146 : 808064800;
            graphics.m_280509_(x, rowY, x + w, rowY + 23, bg);
            drawFittedString(graphics, displayLabel(entry.label()), x + 5, rowY + 4, TEXT, labelMax);
            drawFittedString(graphics, entry.key(), x + 5, rowY + 14, MUTED, labelMax);
            if (!compact && !isToggle(entry)) {
                graphics.m_280056_(f_96547_, entry.text() ? "Text" : format(entry.min()) + " - " + format(entry.max()), x + w - 170, rowY + 8, MUTED, false);
            }
            // Invalid current text is marked with "!" to the left of its control.
            if (!isValid(entry)) {
                graphics.m_280056_(f_96547_, "!", controlX - 12, rowY + 8, BAD, true);
            }
        }
        int rows = maxRows();
        drawScrollbar(graphics, x + w - 4, y + 5, rows * 25, list.size(), rows, scroll);
    }

    private void drawHints(GuiGraphics graphics, int mouseX, int mouseY) {
        for (Row row : visibleRows) {
            // Only the first hovered row gets a tooltip; the loop returns after drawing it.
            if ((row.editBox != null && row.editBox.m_274382_()) || (row.toggleButton != null && row.toggleButton.m_274382_())) {
                ChosoAdditionsBalanceEntry entry = row.entry;
                List<FormattedCharSequence> tip = List.of(
                        Component.m_237113_(entry.key()).m_7532_(),
                        Component.m_237113_(displayLabel(entry.label())).m_7532_(),
                        Component.m_237113_(entryTypeHint(entry)).m_7532_(),
                        Component.m_237113_("Default: " + (entry.text() ? entry.defaultStringValue() : format(entry.defaultValue()))).m_7532_(),
                        Component.m_237113_(entryValueHint(entry)).m_7532_());
                graphics.m_280245_(f_96547_, tip, mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = left() + CATEGORY_X_OFFSET;
        int y = top() + 32;
        int categoryWidth = categoryWidth();
        int perPage = categoryPageSize();
        int start = categoryScroll;
        int end = Math.min(categories.size(), start + perPage);
        for (int i = start; i < end; i++) {
            int rowY = y + (i - start) * 18;
            if (mouseX >= x && mouseX <= x + categoryWidth && mouseY >= rowY && mouseY < rowY + 16) {
                category = categories.get(i);
                scroll = 0;
                rebuildRows();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int categoryX = left() + CATEGORY_X_OFFSET;
        // Anywhere within the category column's x range, at any height, scrolls categories. Only
        // the sign of the delta is used, so each notch moves 3 rows either way.
        if (mouseX >= categoryX && mouseX <= categoryX + categoryWidth()) {
            categoryScroll = Mth.m_14045_(categoryScroll - (int) Math.signum(delta) * 3, 0, Math.max(0, categories.size() - categoryPageSize()));
            return true;
        }
        List<ChosoAdditionsBalanceEntry> list = filtered();
        int next = scroll - (int) Math.signum(delta) * 3;
        // Scrolling up (positive delta) lowers the offset by 3; the result is clamped to the
        // filtered list, then the row widgets are rebuilt for the new window.
        scroll = Math.max(0, Math.min(next, Math.max(0, list.size() - maxRows())));
        rebuildRows();
        return true;
    }

    private void apply(boolean reset) {
        Map<String, Double> values = new LinkedHashMap<>();
        Map<String, String> textValues = new LinkedHashMap<>();
        // A full reset is requested for the client screen or in Advanced mode; those branches
        // leave both maps empty.
        boolean resetAll = reset && (clientSettings || advancedMode);
        // A Simple-mode reset on the server screen sends default values for the simple keys only,
        // with the full-reset flag off.
        if (reset && !clientSettings && !advancedMode) {
            for (ChosoAdditionsBalanceEntry entry : entries) {
                if (isAdvanced(entry)) {
                    continue;
                }
                if (entry.text()) {
                    textValues.put(entry.key(), entry.defaultStringValue());
                } else {
                    values.put(entry.key(), entry.defaultValue());
                }
            }
        } else if (!reset) {
            // A normal Apply sends only dirty keys whose current text passes `isValid`; the rest
            // are skipped without a message.
            for (ChosoAdditionsBalanceEntry entry : entries) {
                if (!dirty.contains(entry.key())) {
                    continue;
                }
                String value = edits.get(entry.key());
                if (value == null || !isValid(entry)) {
                    continue;
                }
                if (entry.text()) {
                    textValues.put(entry.key(), value);
                } else {
                    values.put(entry.key(), parseDouble(value, entry.value()));
                }
            }
        }
        if (clientSettings) {
            // Only the numeric map is passed on here. Dirty keys are then forgotten so later
            // Applies do not resend them.
            ChosoAdditionsClientVisualSettings.apply(values, resetAll);
            dirty.clear();
            if (reset && f_96541_ != null) {
                // After a local reset the screen is replaced with one built from freshly read
                // entries, so the boxes show the restored values.
                f_96541_.m_91152_(new ChosoAdditionsBalanceScreen(ChosoAdditionsClientVisualSettings.entries(), "Reset to Server Defaults", true));
                return;
            }
        } else {
            // The server path does not clear `dirty`, so a later Apply resends every key touched
            // since the screen opened.
            ChosoAdditionsNetwork.sendToServer(new ApplyChosoAdditionsBalanceMessage(values, textValues, resetAll));
        }
        savedTicks = 40;
        status = clientSettings ? "Saved Locally" : reset ? "Reset Requested" : "Save Requested";
    }

    /**
     * From the server screen it opens the client visuals directly. From the client screen it runs
     * the "chosoadditions" command, but only with a connection and a passing level-2 check;
     * otherwise it only sets a status message.
     */
    private void switchMenu() {
        if (!clientSettings) {
            ChosoAdditionsClientHandlers.openClientVisuals();
            return;
        }
        if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_108617_ != null
                && f_96541_.f_91074_.m_20310_(2)) {
            ChosoAdditionsClientEvents.sendServerCommand("chosoadditions");
        } else {
            status = "Operator Permission Required";
        }
    }

    /**
     * Entries of the selected category that are visible in the current mode and whose key or label
     * contains the search text, ignoring case. A null category matches nothing, which gives an
     * empty list.
     */
    private List<ChosoAdditionsBalanceEntry> filtered() {
        String searchText = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        List<ChosoAdditionsBalanceEntry> list = new ArrayList<>();
        for (ChosoAdditionsBalanceEntry entry : entries) {
            if (!visibleInMode(entry) || !entry.category().equals(category)) {
                continue;
            }
            if (!searchText.isEmpty() && !entry.key().toLowerCase(Locale.ROOT).contains(searchText)
                    && !entry.label().toLowerCase(Locale.ROOT).contains(searchText)) {
                continue;
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * Collects categories in the order they first appear among matching entries. It keeps the
     * previous selection if that category still appears, otherwise selects the first one, or null
     * if none match.
     */
    private void refreshCategories() {
        String previous = category;
        String searchText = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        categories.clear();
        Set<String> seen = new LinkedHashSet<>();
        for (ChosoAdditionsBalanceEntry entry : entries) {
            if (!visibleInMode(entry)) {
                continue;
            }
            if (!searchText.isEmpty() && !entry.key().toLowerCase(Locale.ROOT).contains(searchText)
                    && !entry.label().toLowerCase(Locale.ROOT).contains(searchText)) {
                continue;
            }
            seen.add(entry.category());
        }
        categories.addAll(seen);
        if (categories.isEmpty()) {
            category = null;
        } else if (previous != null && categories.contains(previous)) {
            category = previous;
        } else {
            category = categories.get(0);
        }
    }

    private boolean visibleInMode(ChosoAdditionsBalanceEntry entry) {
        return clientSettings || advancedMode || !isAdvanced(entry);
    }

    private static boolean isAdvanced(ChosoAdditionsBalanceEntry entry) {
        return !SIMPLE_KEYS.contains(entry.key());
    }

    /**
     * Text is valid up to 512 characters. Numbers must parse, must lie within the entry's min and
     * max, and toggles must be exactly 0 or 1. A lone "-" or "." counts as invalid, since the
     * filter lets "-" through while typing.
     */
    private boolean isValid(ChosoAdditionsBalanceEntry entry) {
        String value = edits.get(entry.key());
        if (entry.text()) {
            return value != null && value.length() <= 512;
        }
        if (value == null || value.isBlank() || value.equals("-") || value.equals(".")) {
            return false;
        }
        try {
            double parsed = Double.parseDouble(value);
            if (isToggle(entry)) {
                return parsed == 0.0D || parsed == 1.0D;
            }
            return parsed >= entry.min() && parsed <= entry.max();
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private int maxRows() {
        // Example: a 430-px panel gives (430 − 118) / 25 = 12 rows; a tiny panel still shows one.
        return Math.max(1, (panelHeight() - 118) / 25);
    }

    private int categoryPageSize() {
        // Example: a 430-px panel gives (430 − 86) / 18 = 19 categories per page.
        return Math.max(1, (panelHeight() - 86) / 18);
    }

    private int panelWidth() {
        // Leaves a 12-px margin on each side, up to 760 px wide; on an 854-px-wide screen it is
        // 760.
        return Math.min(f_96543_ - 24, 760);
    }

    private int panelHeight() {
        return Math.min(f_96544_ - 24, 430);
    }

    private int left() {
        return (f_96543_ - panelWidth()) / 2;
    }

    private int top() {
        return (f_96544_ - panelHeight()) / 2;
    }

    private int categoryWidth() {
        // A third of the panel, kept between 72 and 154 px; a 760-px panel gives 154.
        return Math.min(MAX_CATEGORY_WIDTH, Math.max(72, panelWidth() / 3));
    }

    private int mainXOffset() {
        // Main column start: 10 + category width + 16, capped at 190; with 154 that gives 180, so
        // rows are 760 − 180 − 22 = 558 px wide.
        return Math.min(MAX_MAIN_X_OFFSET, CATEGORY_X_OFFSET + categoryWidth() + 16);
    }

    private static int valueBoxWidth(int width) {
        return width < 260 ? 64 : 76;
    }

    /**
     * Numeric controls are 64 or 76 px. Text boxes are half the row width, kept between 120 and
     * 260 px, so a 558-px row gives 260.
     */
    private static int controlWidth(ChosoAdditionsBalanceEntry entry, int width) {
        if (!entry.text()) {
            return valueBoxWidth(width);
        }
        return Math.min(260, Math.max(120, width / 2));
    }

    /**
     * Typing filter for numeric boxes: it allows any prefix that parses as a double, plus empty
     * input and a lone "-", so negative numbers can be started.
     */
    private static boolean numberFilter(String text) {
        if (text.isEmpty() || text.equals("-")) {
            return true;
        }
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * A numeric entry whose range is 0 to 1 with step 1 is shown as an On/Off button rather than a
     * text box.
     */
    private static boolean isToggle(ChosoAdditionsBalanceEntry entry) {
        return !entry.text() && entry.min() == 0.0D && entry.max() == 1.0D && entry.step() == 1.0D;
    }

    private static String entryTypeHint(ChosoAdditionsBalanceEntry entry) {
        if (entry.text()) {
            return "Type: Text";
        }
        if (isToggle(entry)) {
            return "Type: Toggle";
        }
        return "Range: " + format(entry.min()) + " - " + format(entry.max());
    }

    private static String entryValueHint(ChosoAdditionsBalanceEntry entry) {
        if (entry.text()) {
            return "Format: effect_id level,...";
        }
        if (isToggle(entry)) {
            return "Values: Off / On";
        }
        return "Step: " + format(entry.step());
    }

    private Component toggleText(ChosoAdditionsBalanceEntry entry) {
        double value = parseDouble(edits.getOrDefault(entry.key(), format(entry.value())), entry.value());
        return Component.m_237113_(value >= 0.5D ? "On" : "Off");
    }

    private Component modeText() {
        return Component.m_237113_(advancedMode ? "Advanced" : "Simple");
    }

    /**
     * Used when reading possibly invalid typed text; unparsable text falls back to the entry's
     * current value.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Values within 0.00001 of a whole number print as integers (2.000004 → "2"); others use four
     * decimals with trailing zeros and any dangling dot removed (0.125 → "0.1250" → "0.125").
     */
    private static String format(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.00001D) {
            return Long.toString(Math.round(value));
        }
        String text = String.format(Locale.ROOT, "%.4f", value);
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Text too wide for the space is drawn uniformly scaled down instead of being cut off.
     * Example: 200 px of text in 100 px is drawn at scale 0.5, inside a push/pop pair so the scale
     * does not leak into later drawing.
     */
    private void drawFittedString(GuiGraphics graphics, String text, int x, int y, int color, int maxPixels) {
        int textWidth = f_96547_.m_92895_(text);
        if (textWidth <= maxPixels) {
            graphics.m_280056_(f_96547_, text, x, y, color, false);
            return;
        }

        float scale = (float) maxPixels / Math.max(1, textWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        graphics.m_280056_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawScrollbar(GuiGraphics graphics, int x, int y, int height, int total, int visible, int offset) {
        // Nothing is drawn when everything fits. Example: height 300, 30 items, 12 visible gives a
        // 120-px thumb; at offset 9 of a possible 18 it sits 90 px down.
        if (total <= visible || height <= 0) {
            return;
        }
        graphics.m_280509_(x, y, x + 2, y + height, 1144857904);
        int thumbHeight = Math.max(12, height * visible / total);
        int maxOffset = Math.max(1, total - visible);
        int thumbY = y + (height - thumbHeight) * offset / maxOffset;
        graphics.m_280509_(x, thumbY, x + 2, thumbY + thumbHeight, LINE);
    }

    private static String categoryLabel(String category) {
        // Strips a leading number and its whitespace, so "3 water counter" becomes "water counter"
        // and then "Water". Names with no special case are title-cased.
        String value = category.replaceFirst("^\\d+\\s+", "");
        return switch (value) {
            case "rct efficiency" -> "RCT";
            case "flow three" -> "Flow Supernova";
            case "secret blood slashes" -> "Blood Edge";
            case "water counter" -> "Water";
            default -> titleCase(value);
        };
    }

    private void drawCategoryIcon(GuiGraphics graphics, String category, int x, int y) {
        // Uses the same prefix stripping as `categoryLabel`; categories with no matching case get
        // no icon and keep the label's fixed 23-px offset.
        String value = category.replaceFirst("^\\d+\\s+", "");
        switch (value) {
            case "poisonous blood", "toxin damage" -> graphics.m_280480_(new ItemStack(Items.f_42591_), x, y);
            case "rct efficiency" -> drawAbilityIcon(graphics, 17, x + 1, y + 1);
            case "water counter" -> graphics.m_280480_(new ItemStack(Items.f_42447_), x, y);
            case "flowing red scale" -> drawAbilityIcon(graphics, 91, x + 1, y + 1);
            case "blood orbs", "orb interactions", "convergence" -> drawAbilityIcon(graphics, 89, x + 1, y + 1);
            case "slicing exorcism", "slicing supernova" -> drawAbilityIcon(graphics, 88, x + 1, y + 1);
            case "piercing blood", "piercing blood feint", "piercing blood charge", "buffed piercing blood" -> drawAbilityIcon(graphics, 92, x + 1, y + 1);
            case "secret blood slashes" -> drawAbilityIcon(graphics, 93, x + 1, y + 1);
            case "flow three", "supernova", "chanted supernova", "blood rain", "buffed blood rain", "rain particles", "blood tint" -> drawAbilityIcon(graphics, 90, x + 1, y + 1);
            default -> {
            }
        }
    }

    private static void drawAbilityIcon(GuiGraphics graphics, int ability, int x, int y) {
        // Selects cell `ability` from the 2100 × 14 strip by using a u offset of ability × 14; for
        // example, index 17 starts at u = 238.
        graphics.m_280163_(ABILITY_ICONS, x, y, ability * 14, 0.0F, 14, 14, 2100, 14);
    }

    /**
     * Adjusts casing word by word: known abbreviations become upper case, short joining words stay
     * lower case except in first position, and all other words are title-cased. For example, "ce
     * cost per orb" becomes "CE Cost per Orb". It splits on single spaces, so repeated spaces are
     * kept.
     */
    private static String displayLabel(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String[] words = value.split(" ");
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(' ');
            }
            String word = words[i];
            String lower = word.toLowerCase(Locale.ROOT);
            result.append(switch (lower) {
                case "ce", "rct", "vfx", "bm", "pb", "id" -> lower.toUpperCase(Locale.ROOT);
                case "clientside" -> "Client Side";
                case "non-player" -> "Non Player";
                case "(ticks)" -> "(Ticks)";
                case "(blocks)" -> "(Blocks)";
                case "per", "to", "when", "after", "by", "for", "as", "in", "on", "of", "and" -> i == 0 ? titleCase(word) : lower;
                default -> titleCase(word);
            });
        }
        return result.toString();
    }

    /**
     * Upper-cases the first character and each character that follows whitespace; all other
     * characters are left as they are.
     */
    private static String titleCase(String value) {
        StringBuilder result = new StringBuilder(value.length());
        boolean capitalize = true;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            result.append(capitalize ? Character.toUpperCase(current) : current);
            capitalize = Character.isWhitespace(current);
        }
        return result.toString();
    }

    /**
     * Each row built by `rebuildRows` holds exactly one control, either the edit box or the toggle
     * button; the other is null.
     */
    private record Row(ChosoAdditionsBalanceEntry entry, EditBox editBox, Button toggleButton) {
    }
}
