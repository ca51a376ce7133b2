/*
 * Keeps each online player's tag data in the plugin's data map in step with a database table keyed
 * by UUID. On join, a row is read either at once in an async task or after joinDelay ticks in a
 * delayed async task tracked in loadingProcess. The row becomes a PlayerData holding the selected
 * tag and the purchased tags; a missing row leads to an INSERT and a PlayerRegisterEvent. On quit,
 * any pending load is cancelled and modified data is saved at LOWEST priority, and the map entry
 * is removed later at MONITOR priority. Both loading and saving drop a selected tag the player has
 * neither purchased nor has permission for.
 */
package com.selnebex.alonsotags.listeners;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.api.events.PlayerRegisterEvent;
import com.selnebex.alonsotags.others.PlayerData;
import com.selnebex.alonsotags.others.TagData;
import com.selnebex.alonsotags.utils.LocalUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Creating an instance registers it for events, so each instance built adds another set of join
 * and quit handlers.
 */
public class ConnectionListener implements Listener {
	private AlonsoTags plugin;
	/**
	 * Holds only delayed loads that have not run yet, keyed by player UUID. It is a
	 * ConcurrentHashMap because main-thread event handlers and the delayed async task both change
	 * it.
	 */
	public ConcurrentHashMap<UUID,BukkitTask> loadingProcess = new ConcurrentHashMap<>();
	
	public ConnectionListener(AlonsoTags plugin) {
		this.plugin = plugin;
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		reloadMessages();
	}
	
	public void reloadMessages() {

	}
	
	/**
	 * At MONITOR priority the join has already passed through every other handler before the load
	 * is started.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin(PlayerJoinEvent e) {
		// Both branches query off the main thread: loadPlayer schedules its own async task, while
		// the delayed branch calls loadPlayerSync inside an async task. For example, joinDelay 20
		// waits 20 ticks, about one second, before reading the row.
		if(plugin.joinDelay == 0) {
			if(e.getPlayer().isOnline()) {
				loadPlayer(e.getPlayer());
			}
		}else {
			// A rejoin before the delayed task fires cancels the old task, so only one delayed
			// load per UUID is pending. The containsKey check keeps cancel from being called on
			// null.
			if(loadingProcess.containsKey(e.getPlayer().getUniqueId())) {
				loadingProcess.remove(e.getPlayer().getUniqueId()).cancel();
			}
			// The online check runs again when the task fires, because the player may have quit
			// during the delay.
			loadingProcess.put(e.getPlayer().getUniqueId(),Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,()->{
				if(e.getPlayer().isOnline()) {
					loadPlayerSync(e.getPlayer());
				}
				// The task removes its own entry after running, so the map keeps only loads still
				// waiting.
				loadingProcess.remove(e.getPlayer().getUniqueId());
			},plugin.joinDelay));
		}
	}
	
	/**
	 * LOWEST runs before onQuitRemove at MONITOR, so the PlayerData is still in the map when it is
	 * read here.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onQuit(PlayerQuitEvent e) {
		if(loadingProcess.containsKey(e.getPlayer().getUniqueId())) {
			loadingProcess.remove(e.getPlayer().getUniqueId()).cancel();
		}
		if(plugin.getDataMap().containsKey(e.getPlayer().getUniqueId())) {
			PlayerData playerData = plugin.getDataMap().get(e.getPlayer().getUniqueId());
			// Called before isModified is read, on every quit that has loaded data.
			playerData.updatePermission();
			if(playerData.isModified()) {
				// Only data marked modified reaches the database. savePlayer resolves the tag on
				// this thread and then writes in an async task.
				savePlayer(playerData);
			}
		}
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuitRemove(PlayerQuitEvent e) {
		// Runs after onQuit, and the async save holds its own reference to the PlayerData, so
		// removing the entry here does not stop that write.
		plugin.getDataMap().remove(e.getPlayer().getUniqueId());
	}
	
	/**
	 * Does the whole lookup in one async task; the online check at its end removes any entry put
	 * there for a player who has since quit.
	 */
	public void loadPlayer(Player player) {
		Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{
			if(plugin.hikariCPEnabled) {
				try(Connection connection = plugin.getDatabase().getConnection(false)) {
					// The table name is concatenated into the SQL, while the UUID is bound as a
					// parameter.
					PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM "+plugin.getDatabase().getTable()+" WHERE uuid=?");
					preparedStatement.setString(1,player.getUniqueId().toString());
					ResultSet resultSet = preparedStatement.executeQuery();
					if(resultSet.next()) {
						String selectedTagIdentifier = resultSet.getString("selected_tag");
						String playername = resultSet.getString("playername");
						String purchasedTagsString = resultSet.getString("purchased_tags");
						List<String> purchasedTags = new ArrayList<>();
						// The length check matters because splitting an empty string yields one
						// empty element; "vip,mvp" becomes [vip, mvp], and "" becomes an empty
						// list.
						if(purchasedTagsString.length() > 0) {
							Collections.addAll(purchasedTags,purchasedTagsString.split(","));
						}
						// The stored value "none", in any letter case, means no tag is selected.
						if(selectedTagIdentifier.equalsIgnoreCase("none")) {
							PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
							// A stored name that differs from the current one marks the data
							// modified, so the next save on quit writes the new name.
							if(!player.getName().equals(playername)) playerData.markModified();
							plugin.getDataMap().put(player.getUniqueId(),playerData);
						}else if(plugin.getTagsMap().containsKey(selectedTagIdentifier)) {
							TagData tagData = plugin.getTagsMap().get(selectedTagIdentifier);
							// The tag is kept if it was purchased, needs no permission, or the
							// player holds the permission. For example, a permission-gated tag the
							// player neither bought nor is allowed is dropped, leaving the player
							// with no tag. Dropping it does not by itself mark the data modified.
							if(!purchasedTags.contains(tagData.getTagIdentifier()) && tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
								tagData = null;
							}
							PlayerData playerData = new PlayerData(player,tagData==null?null:tagData.getTagIdentifier(),tagData==null?null:tagData.getTag(),purchasedTags);
							if(!player.getName().equals(playername)) playerData.markModified();
							plugin.getDataMap().put(player.getUniqueId(),playerData);
						}else {
							PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
							playerData.markModified();
							plugin.getDataMap().put(player.getUniqueId(),playerData);
						}
						if(plugin.debugMode) LocalUtils.logp("&aSuccessfully loaded player '"+player.getName()+"' from database!");
					}else {
						// No row for this UUID, so registerPlayer inserts one and puts fresh data
						// in the map.
						registerPlayer(player);
					}
				} catch (SQLException e) {
					if(plugin.debugMode) LocalUtils.logp("&cCouldn't load player '"+player.getName()+"' from database!");
					e.printStackTrace();
				}
			}else {
				// Only the statement is a resource here, so the try closes the statement and
				// leaves the connection alone.
				try(PreparedStatement preparedStatement = plugin.getDatabase().getConnection(false).prepareStatement("SELECT * FROM "+plugin.getDatabase().getTable()+" WHERE uuid=?")) {
					preparedStatement.setString(1,player.getUniqueId().toString());
					ResultSet resultSet = preparedStatement.executeQuery();
					if(resultSet.next()) {
						String selectedTagIdentifier = resultSet.getString("selected_tag");
						String playername = resultSet.getString("playername");
						String purchasedTagsString = resultSet.getString("purchased_tags");
						List<String> purchasedTags = new ArrayList<>();
						if(purchasedTagsString.length() > 0) {
							Collections.addAll(purchasedTags,purchasedTagsString.split(","));
						}
						if(selectedTagIdentifier.equalsIgnoreCase("none")) {
							PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
							if(!player.getName().equals(playername)) playerData.markModified();
							plugin.getDataMap().put(player.getUniqueId(),playerData);
						}else if(plugin.getTagsMap().containsKey(selectedTagIdentifier)) {
							TagData tagData = plugin.getTagsMap().get(selectedTagIdentifier);
							if(!purchasedTags.contains(tagData.getTagIdentifier()) && tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
								tagData = null;
							}
							PlayerData playerData = new PlayerData(player,tagData==null?null:tagData.getTagIdentifier(),tagData==null?null:tagData.getTag(),purchasedTags);
							if(!player.getName().equals(playername)) playerData.markModified();
							plugin.getDataMap().put(player.getUniqueId(),playerData);
						}else {
							PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
							playerData.markModified();
							plugin.getDataMap().put(player.getUniqueId(),playerData);
						}
						if(plugin.debugMode) LocalUtils.logp("&aSuccessfully loaded player '"+player.getName()+"' from database!");
					}else {
						registerPlayer(player);
					}
				} catch (SQLException e) {
					if(plugin.debugMode) LocalUtils.logp("&cCouldn't load player '"+player.getName()+"' from database!");
					e.printStackTrace();
				}
			}
			// A player who left while the row was loading keeps no entry.
			if(!player.isOnline()) plugin.getDataMap().remove(player.getUniqueId());
		});
	}
	
	/**
	 * Same lookup and tag rules as loadPlayer, but it blocks the calling thread; onJoin calls it
	 * from inside the delayed async task. Unlike loadPlayer, it does not remove the entry
	 * afterwards for a player who went offline.
	 */
	public void loadPlayerSync(Player player) {
		if(plugin.hikariCPEnabled) {
			// The connection is a resource here, so leaving the try closes it along with
			// everything borrowed from it.
			try(Connection connection = plugin.getDatabase().getConnection(false)) {
				PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM "+plugin.getDatabase().getTable()+" WHERE uuid=?");
				preparedStatement.setString(1,player.getUniqueId().toString());
				ResultSet resultSet = preparedStatement.executeQuery();
				if(resultSet.next()) {
					String selectedTagIdentifier = resultSet.getString("selected_tag");
					String playername = resultSet.getString("playername");
					String purchasedTagsString = resultSet.getString("purchased_tags");
					List<String> purchasedTags = new ArrayList<>();
					if(purchasedTagsString.length() > 0) {
						Collections.addAll(purchasedTags,purchasedTagsString.split(","));
					}
					if(selectedTagIdentifier.equalsIgnoreCase("none")) {
						PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
						if(!player.getName().equals(playername)) playerData.markModified();
						plugin.getDataMap().put(player.getUniqueId(),playerData);
					}else if(plugin.getTagsMap().containsKey(selectedTagIdentifier)) {
						TagData tagData = plugin.getTagsMap().get(selectedTagIdentifier);
						if(!purchasedTags.contains(tagData.getTagIdentifier()) && tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
							tagData = null;
						}
						PlayerData playerData = new PlayerData(player,tagData==null?null:tagData.getTagIdentifier(),tagData==null?null:tagData.getTag(),purchasedTags);
						if(!player.getName().equals(playername)) playerData.markModified();
						plugin.getDataMap().put(player.getUniqueId(),playerData);
					}else {
						PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
						playerData.markModified();
						plugin.getDataMap().put(player.getUniqueId(),playerData);
					}
					if(plugin.debugMode) LocalUtils.logp("&aSuccessfully loaded player '"+player.getName()+"' from database!");
				}else {
					registerPlayer(player);
				}
			} catch (SQLException e) {
				if(plugin.debugMode) LocalUtils.logp("&cCouldn't load player '"+player.getName()+"' from database!");
				e.printStackTrace();
			}
		}else {
			// Only the prepared statement is closed when this try ends.
			try(PreparedStatement preparedStatement = plugin.getDatabase().getConnection(false).prepareStatement("SELECT * FROM "+plugin.getDatabase().getTable()+" WHERE uuid=?")) {
				preparedStatement.setString(1,player.getUniqueId().toString());
				ResultSet resultSet = preparedStatement.executeQuery();
				if(resultSet.next()) {
					String selectedTagIdentifier = resultSet.getString("selected_tag");
					String playername = resultSet.getString("playername");
					String purchasedTagsString = resultSet.getString("purchased_tags");
					List<String> purchasedTags = new ArrayList<>();
					if(purchasedTagsString.length() > 0) {
						Collections.addAll(purchasedTags,purchasedTagsString.split(","));
					}
					if(selectedTagIdentifier.equalsIgnoreCase("none")) {
						PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
						if(!player.getName().equals(playername)) playerData.markModified();
						plugin.getDataMap().put(player.getUniqueId(),playerData);
					}else if(plugin.getTagsMap().containsKey(selectedTagIdentifier)) {
						TagData tagData = plugin.getTagsMap().get(selectedTagIdentifier);
						if(!purchasedTags.contains(tagData.getTagIdentifier()) && tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
							tagData = null;
						}
						PlayerData playerData = new PlayerData(player,tagData==null?null:tagData.getTagIdentifier(),tagData==null?null:tagData.getTag(),purchasedTags);
						if(!player.getName().equals(playername)) playerData.markModified();
						plugin.getDataMap().put(player.getUniqueId(),playerData);
					}else {
						PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
						playerData.markModified();
						plugin.getDataMap().put(player.getUniqueId(),playerData);
					}
					if(plugin.debugMode) LocalUtils.logp("&aSuccessfully loaded player '"+player.getName()+"' from database!");
				}else {
					registerPlayer(player);
				}
			} catch (SQLException e) {
				if(plugin.debugMode) LocalUtils.logp("&cCouldn't load player '"+player.getName()+"' from database!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the calling thread. Both connection modes share one try-with-resources, because Java
	 * skips closing a resource that is null.
	 */
	public void loadPlayer2(Player player) {
		// A pooled HikariCP connection is closed after use to return it; the others stay open.
		try (Connection pooledConnection = plugin.hikariCPEnabled ? plugin.getDatabase().getConnection(false) : null;
			PreparedStatement preparedStatement = (pooledConnection != null ? pooledConnection : plugin.getDatabase().getConnection(false)).prepareStatement("SELECT * FROM "+plugin.getDatabase().getTable()+" WHERE uuid=?")) {
			preparedStatement.setString(1,player.getUniqueId().toString());
			ResultSet resultSet = preparedStatement.executeQuery();
			if(resultSet.next()) {
				String selectedTagIdentifier = resultSet.getString("selected_tag");
				String playername = resultSet.getString("playername");
				String purchasedTagsString = resultSet.getString("purchased_tags");
				List<String> purchasedTags = new ArrayList<>();
				if(purchasedTagsString.length() > 0) {
					Collections.addAll(purchasedTags,purchasedTagsString.split(","));
				}
				// Same "none" and renamed-player handling as the other loaders.
				if(selectedTagIdentifier.equalsIgnoreCase("none")) {
					PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
					if(!player.getName().equals(playername)) playerData.markModified();
					plugin.getDataMap().put(player.getUniqueId(),playerData);
				}else if(plugin.getTagsMap().containsKey(selectedTagIdentifier)) {
					TagData tagData = plugin.getTagsMap().get(selectedTagIdentifier);
					// Unlike the other loaders, an existing selected tag is applied here without
					// the purchase or permission check.
					PlayerData playerData = new PlayerData(player,tagData.getTagIdentifier(),tagData.getTag(),purchasedTags);
					if(!player.getName().equals(playername)) playerData.markModified();
					plugin.getDataMap().put(player.getUniqueId(),playerData);
				}else {
					PlayerData playerData = new PlayerData(player,null,null,purchasedTags);
					playerData.markModified();
					plugin.getDataMap().put(player.getUniqueId(),playerData);
				}
				if(plugin.debugMode) LocalUtils.logp("&aSuccessfully loaded player '"+player.getName()+"' from database!");
			}else {
				registerPlayer(player);
			}
		} catch (SQLException e) {
			// Here a failed load is logged whether or not debug mode is on.
			LocalUtils.logp("&cCouldn't load player '"+player.getName()+"' from database!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes through a connection the caller supplies, on the caller's thread. Any SQLException
	 * goes to the caller, and only the statement is closed here, never the connection.
	 */
	public void savePlayerWithConnection(Connection connection,PlayerData playerData) throws SQLException {
		PreparedStatement preparedStatement = connection.prepareStatement("UPDATE "+plugin.getDatabase().getTable()+" SET playername=?,selected_tag=?,purchased_tags=? WHERE uuid=?");
		// The tag is written only if it still exists and the player purchased it or may use it;
		// otherwise "none" is stored. For example, an enabled tag "vip" that was bought is saved
		// as "vip", while an unbought permission-gated tag the player lacks is saved as "none".
		String enabledTag = "none";
		if(playerData.hasEnabledTag() && plugin.getTagsMap().containsKey(playerData.getEnabledTag())) {
			if(playerData.getPurchasedTags().contains(playerData.getEnabledTag())) {
				enabledTag = playerData.getEnabledTag();
			}else {
				TagData tagData = plugin.getTagsMap().get(playerData.getEnabledTag());
				if(!tagData.hasPermission() || playerData.getPlayer().hasPermission(tagData.getPermission())) {
					enabledTag = playerData.getEnabledTag();
				}
			}
		}
		preparedStatement.setString(1,playerData.getPlayer().getName());
		preparedStatement.setString(2,enabledTag);
		// An empty list is saved as an empty string, which the loaders read back as an empty list;
		// ["vip","mvp"] is saved as "vip,mvp".
		preparedStatement.setString(3,playerData.getPurchasedTags().isEmpty()?"":String.join(",",playerData.getPurchasedTags()));
		preparedStatement.setString(4,playerData.getPlayer().getUniqueId().toString());
		preparedStatement.executeUpdate();
		preparedStatement.close();
		// Reached only when executeUpdate returns without throwing, so a failed write leaves the
		// data still marked modified.
		playerData.markUpdated();
		if(plugin.debugMode) LocalUtils.logp("&aSuccessfully saved player '"+playerData.getPlayer().getName()+"' in database!");
	}
	
	/**
	 * The permission check runs on the calling thread, the main thread when it comes from onQuit,
	 * and only the UPDATE runs async. The player name and purchased tags are read later, inside
	 * the async task.
	 */
	public void savePlayer(PlayerData playerData) {
		String enabledTag = "none";
		if(playerData.hasEnabledTag() && plugin.getTagsMap().containsKey(playerData.getEnabledTag())) {
			if(playerData.getPurchasedTags().contains(playerData.getEnabledTag())) {
				enabledTag = playerData.getEnabledTag();
			}else {
				TagData tagData = plugin.getTagsMap().get(playerData.getEnabledTag());
				if(!tagData.hasPermission() || playerData.getPlayer().hasPermission(tagData.getPermission())) {
					enabledTag = playerData.getEnabledTag();
				}
			}
		}
		// A lambda can only capture effectively final locals, and enabledTag is reassigned above,
		// so it is copied into a final variable.
		final String finalEnabledTag = enabledTag;
		Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{
			// Connection handling follows the loaders: with HikariCP enabled, the connection
			// itself is closed by the try; otherwise only the statement is.
			if(plugin.hikariCPEnabled) {
				try(Connection connection = plugin.getDatabase().getConnection(false)) {
					PreparedStatement preparedStatement = connection.prepareStatement("UPDATE "+plugin.getDatabase().getTable()+" SET playername=?,selected_tag=?,purchased_tags=? WHERE uuid=?");
					preparedStatement.setString(1,playerData.getPlayer().getName());
					preparedStatement.setString(2,finalEnabledTag);
					preparedStatement.setString(3,playerData.getPurchasedTags().isEmpty()?"":String.join(",",playerData.getPurchasedTags()));
					preparedStatement.setString(4,playerData.getPlayer().getUniqueId().toString());
					preparedStatement.executeUpdate();
					// The flag is cleared on the async thread once the UPDATE succeeds, so a
					// failed save keeps the data modified.
					playerData.markUpdated();
					if(plugin.debugMode) LocalUtils.logp("&aSuccessfully saved player '"+playerData.getPlayer().getName()+"' in database!");
				} catch (SQLException e) {
					// Save failures are logged even when debug mode is off.
					LocalUtils.logp("&cCouldn't save player '"+playerData.getPlayer().getName()+"' in database!");
					e.printStackTrace();
				}
			}else {
				try(PreparedStatement preparedStatement = plugin.getDatabase().getConnection(false).prepareStatement("UPDATE "+plugin.getDatabase().getTable()+" SET playername=?,selected_tag=?,purchased_tags=? WHERE uuid=?")) {
					preparedStatement.setString(1,playerData.getPlayer().getName());
					preparedStatement.setString(2,finalEnabledTag);
					preparedStatement.setString(3,playerData.getPurchasedTags().isEmpty()?"":String.join(",",playerData.getPurchasedTags()));
					preparedStatement.setString(4,playerData.getPlayer().getUniqueId().toString());
					preparedStatement.executeUpdate();
					playerData.markUpdated();
					if(plugin.debugMode) LocalUtils.logp("&aSuccessfully saved player '"+playerData.getPlayer().getName()+"' in database!");
				} catch (SQLException e) {
					LocalUtils.logp("&cCouldn't save player '"+playerData.getPlayer().getName()+"' in database!");
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Blocks the calling thread for the whole write. The tag is resolved with the same
	 * purchase-or-permission rule as savePlayer, and the outcome is written with the same column
	 * layout.
	 */
	public void savePlayerSync(PlayerData playerData) {
		if(plugin.hikariCPEnabled) {
			try(Connection connection = plugin.getDatabase().getConnection(false)) {
				PreparedStatement preparedStatement = connection.prepareStatement("UPDATE "+plugin.getDatabase().getTable()+" SET playername=?,selected_tag=?,purchased_tags=? WHERE uuid=?");
				// The statement is prepared before the tag is resolved, so a failure to prepare
				// skips the resolution entirely.
				String enabledTag = "none";
				if(playerData.hasEnabledTag() && plugin.getTagsMap().containsKey(playerData.getEnabledTag())) {
					if(playerData.getPurchasedTags().contains(playerData.getEnabledTag())) {
						enabledTag = playerData.getEnabledTag();
					}else {
						TagData tagData = plugin.getTagsMap().get(playerData.getEnabledTag());
						if(!tagData.hasPermission() || playerData.getPlayer().hasPermission(tagData.getPermission())) {
							enabledTag = playerData.getEnabledTag();
						}
					}
				}
				preparedStatement.setString(1,playerData.getPlayer().getName());
				preparedStatement.setString(2,enabledTag);
				preparedStatement.setString(3,playerData.getPurchasedTags().isEmpty()?"":String.join(",",playerData.getPurchasedTags()));
				preparedStatement.setString(4,playerData.getPlayer().getUniqueId().toString());
				preparedStatement.executeUpdate();
				playerData.markUpdated();
				if(plugin.debugMode) LocalUtils.logp("&aSuccessfully saved player '"+playerData.getPlayer().getName()+"' in database!");
			} catch (SQLException e) {
				LocalUtils.logp("&cCouldn't save player '"+playerData.getPlayer().getName()+"' in database!");
				e.printStackTrace();
			}
		}else {
			// Without HikariCP, only the statement is closed when the try ends.
			try(PreparedStatement preparedStatement = plugin.getDatabase().getConnection(false).prepareStatement("UPDATE "+plugin.getDatabase().getTable()+" SET playername=?,selected_tag=?,purchased_tags=? WHERE uuid=?")) {
				String enabledTag = "none";
				if(playerData.hasEnabledTag() && plugin.getTagsMap().containsKey(playerData.getEnabledTag())) {
					if(playerData.getPurchasedTags().contains(playerData.getEnabledTag())) {
						enabledTag = playerData.getEnabledTag();
					}else {
						TagData tagData = plugin.getTagsMap().get(playerData.getEnabledTag());
						if(!tagData.hasPermission() || playerData.getPlayer().hasPermission(tagData.getPermission())) {
							enabledTag = playerData.getEnabledTag();
						}
					}
				}
				preparedStatement.setString(1,playerData.getPlayer().getName());
				preparedStatement.setString(2,enabledTag);
				preparedStatement.setString(3,playerData.getPurchasedTags().isEmpty()?"":String.join(",",playerData.getPurchasedTags()));
				preparedStatement.setString(4,playerData.getPlayer().getUniqueId().toString());
				preparedStatement.executeUpdate();
				playerData.markUpdated();
				if(plugin.debugMode) LocalUtils.logp("&aSuccessfully saved player '"+playerData.getPlayer().getName()+"' in database!");
			} catch (SQLException e) {
				LocalUtils.logp("&cCouldn't save player '"+playerData.getPlayer().getName()+"' in database!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same rule as the inline checks in the loaders and savers: a purchase grants access first,
	 * then a tag with no permission or a player holding that permission does.
	 */
	private boolean hasTagAccess(Player player,PlayerData playerData,TagData tagData) {
		if(playerData.getPurchasedTags().contains(tagData.getTagIdentifier())) return true;
		return !tagData.hasPermission() || player.hasPermission(tagData.getPermission());
	}
	
	/**
	 * Reached from the loaders when no row exists. It inserts only uuid and playername, then gives
	 * the player empty data with no tag and no purchases.
	 */
	private void registerPlayer(Player player) {
		if(plugin.hikariCPEnabled) {
			try(Connection connection = plugin.getDatabase().getConnection(false)) {
				// The insert names only these two columns; the table supplies the other columns.
				PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO "+plugin.getDatabase().getTable()+" (uuid,playername) VALUES (?,?)");
				preparedStatement.setString(1,player.getUniqueId().toString());
				preparedStatement.setString(2,player.getName());
				preparedStatement.execute();
				// The entry is put only after the INSERT returns without an exception, so a failed
				// registration leaves the player with no data in the map.
				plugin.getDataMap().put(player.getUniqueId(),new PlayerData(player,null,null,new ArrayList<>()));
				if(plugin.debugMode) LocalUtils.logp("&aSuccessfully registered player '"+player.getName()+"' in database!");
				// runTask hands the event to the main server thread, because this method is
				// reached from async tasks. Listeners receive it on a later tick, after the
				// data-map entry is in place.
				Bukkit.getScheduler().runTask(plugin,()->{
					PlayerRegisterEvent playerRegisterEvent = new PlayerRegisterEvent(player);
					Bukkit.getPluginManager().callEvent(playerRegisterEvent);
				});
			} catch (SQLException e) {
				// Registration failures are logged even when debug mode is off, and the exception
				// is printed.
				LocalUtils.logp("&cCouldn't register player '"+player.getName()+"' in database!");
				e.printStackTrace();
			}
		}else {
			// Without HikariCP, the connection is not a try resource, so only the statement is
			// closed.
			try(PreparedStatement preparedStatement = plugin.getDatabase().getConnection(false).prepareStatement("INSERT INTO "+plugin.getDatabase().getTable()+" (uuid,playername) VALUES (?,?)")) {
				preparedStatement.setString(1,player.getUniqueId().toString());
				preparedStatement.setString(2,player.getName());
				preparedStatement.execute();
				// Same as the HikariCP branch: the map entry is added only after the INSERT
				// succeeds.
				plugin.getDataMap().put(player.getUniqueId(),new PlayerData(player,null,null,new ArrayList<>()));
				if(plugin.debugMode) LocalUtils.logp("&aSuccessfully registered player '"+player.getName()+"' in database!");
				Bukkit.getScheduler().runTask(plugin,()->{
					PlayerRegisterEvent playerRegisterEvent = new PlayerRegisterEvent(player);
					Bukkit.getPluginManager().callEvent(playerRegisterEvent);
				});
			} catch (SQLException e) {
				LocalUtils.logp("&cCouldn't register player '"+player.getName()+"' in database!");
				e.printStackTrace();
			}
		}
	}
}
