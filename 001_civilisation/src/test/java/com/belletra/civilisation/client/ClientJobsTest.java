/*
 * Starts a console host with a client and checks the modded title screen in two languages and the
 * renderers bound to the two mod mobs. The screen test switches language, lists the widgets and
 * presses each invisible button to see which action it runs. The renderer test loads each
 * renderer's texture from the classpath and checks its size.
 */
package com.belletra.civilisation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import com.belletra.civilisation.merchant.MerchantRegistry;
import com.belletra.civilisation.merchant.client.MerchantRenderer;
import com.belletra.civilisation.soldier.SoldierRegistry;
import com.belletra.civilisation.soldier.client.SoldierRenderer;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** The title screen hooked in both languages, and the soldier and merchant renderers. */
class ClientJobsTest extends CivilisationTest {

    @BeforeAll
    static void boot() throws Exception {
        host = ConsoleServer.start(Files.createTempDirectory("run"));
    }

    @Test
    void titleScreenIsHookedInEnglishAndFrench() {
        // Each row is the language code, then the labels of the singleplayer, options and quit
        // buttons in that language.
        for (String[] lang : new String[][]{{"en_us", "Singleplayer", "Options...", "Quit Game"}, {"fr_fr", "Solo", "Options...", "Quitter le jeu"}}) {
            host.run("lang " + lang[0]);
            String screen = run("screen");
            // Four invisible buttons on the art's slots; Realms, Mods and the vanilla labels are gone.
            for (int i = 0; i < 4; i++) assertTrue(screen.contains("#" + i + " Button \"\" at 188," + (197 + 58 * i) + " 392x42 alpha 0.0"), screen);
            // No fifth button may exist, and the singleplayer label must not show as text.
            assertFalse(screen.contains("#4") || screen.contains("Realms") || screen.contains("Mods") || screen.contains(lang[1]), screen);
            assertTrue(screen.contains("0,0 [texture civilisation:textures/gui/title_background.png 768x512]"), screen);
            assertTrue(run("press #0").contains(lang[1] + ": pressed"), lang[0]);
            assertTrue(run("press #1").contains(lang[2] + ": pressed"), lang[0]);
            assertTrue(run("press #3").contains(lang[3] + ": pressed"), lang[0]);
            // Button #2 does not quit but reports a connection to the configured server.
            assertTrue(run("press #2").contains("would connect to play.game-server.example:25565 (server \"Civilisation\""), lang[0]);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void soldierAndMerchantRenderersAreRegisteredWithTheirTextures() throws Exception {
        EntityRenderer soldier = Minecraft.getInstance().entityRenderers.get(SoldierRegistry.SOLDIER.get());
        EntityRenderer merchant = Minecraft.getInstance().entityRenderers.get(MerchantRegistry.MERCHANT.get());
        assertInstanceOf(SoldierRenderer.class, soldier);
        assertInstanceOf(MerchantRenderer.class, merchant);
        for (EntityRenderer renderer : new EntityRenderer[]{soldier, merchant}) {
            // The entity argument is null, so the texture must not depend on the entity.
            ResourceLocation texture = renderer.getTextureLocation(null);
            // The texture is resolved as assets/namespace/path on the test classpath; each must be
            // 64 by 64 pixels.
            BufferedImage image = ImageIO.read(getClass().getClassLoader().getResource("assets/" + texture.getNamespace() + "/" + texture.getPath()));
            assertEquals(64, image.getWidth());
            assertEquals(64, image.getHeight());
        }
    }
}
