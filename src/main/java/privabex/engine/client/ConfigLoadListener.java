/*
 * Progress callback whose only effect comes at completion: it logs a debug message and hands the
 * configuration callback a ConfigurationGetResponse. That response is built from the metadata,
 * highscores and shop items given to the constructor, plus fixed null, false and empty values.
 * Progress reports are discarded.
 */
package privabex.engine.client;

import java.util.ArrayList;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Log;

class ConfigLoadListener implements AssetLoader.ProgressCallback {

    final ConfigurationLoadCallback configurationLoadCallback;
    /**
     * Metadata, highscores and shop items are captured at construction and used unchanged in
     * onDone.
     */
    final MapMetadata metadata;
    final HighscoreList highscores;
    final ShopItems userShopItems;

    ConfigLoadListener(ConfigurationLoadCallback configurationLoadCallback, MapMetadata metadata, HighscoreList highscores, ShopItems userShopItems) {
        this.configurationLoadCallback = configurationLoadCallback;
        this.metadata = metadata;
        this.highscores = highscores;
        this.userShopItems = userShopItems;
    }

    /**
     * Progress is discarded, so nothing happens until onDone.
     */
    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void onDone() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(76L), 'o', (char) (int) Math.abs(97.0F), 'd',
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(98.0), 'a', (char) (int) Math.abs(115L), (char) Math.abs(105), 'c',
                (char) (int) Math.abs(32.0F), (char) Math.abs(97), 's', (char) Math.abs(115), 'e', (char) Math.abs(116),
                (char) Math.abs(115), ' ', (char) Math.abs(102), (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), 'f', 'l', 'i',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), ' ', 'm', (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(100L), 'e', ',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
                (char) Math.abs(114), 'o', 'c', 'e', (char) (int) Math.abs(101.0), (char) Math.abs(100),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 'g'}));
        // The same highscores list fills two constructor positions. The remaining slots get null,
        // false, a new empty list and a ForceAppliedResults made of two new empty lists, and
        // handleResponse receives true as its second argument.
        configurationLoadCallback.handleResponse(new ConfigurationGetResponse(metadata, highscores, highscores, null, false, userShopItems, new ArrayList(), new ForceAppliedResults(new ArrayList(), new ArrayList())), true);
    }
}
