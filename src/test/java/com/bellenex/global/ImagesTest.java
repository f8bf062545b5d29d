/*
 * Tests utils' image routines against real files. A class-level setup copies the local glober tree
 * into the fixed FOLDER and adds the subfolders the routines write into. Each test then builds
 * banded pictures in memory, writes them as PNG to a JUnit temporary folder or into FOLDER, runs
 * one utils call and reads back pixels at chosen points. The setup has to run first, because
 * CreateFrame, CreateBusinessImage, CreateCheckinIcon and WriteLog read or write under FOLDER.
 * Files written into FOLDER stay there between runs; only those in the temporary folder are
 * removed.
 */
package com.bellenex.global;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImagesTest {
	
	/**
	 * Absolute root from which the tests read the frame base, pins, check-in icons and
	 * servletlog.txt; layFolder fills it before any test.
	 */
	static final String FOLDER="/media/hd2/glober/";
	/**
	 * Packed ARGB ints, compared directly with getRGB results; these colours are opaque, so their
	 * alpha byte is 0xFF.
	 */
	static final int RED=Color.RED.getRGB(), BLUE=Color.BLUE.getRGB(), GREEN=Color.GREEN.getRGB();
	
	@Rule
	public TemporaryFolder temp=new TemporaryFolder();
	
	/** lays the files folder as README's command does */
	@BeforeClass
	public static void layFolder() throws Exception {
		// Relative path, resolved against the working directory, so the tests must be started
		// where a glober folder exists.
		Path from=Paths.get("glober");
		try(Stream<Path> files=Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each createDirectories runs
			// before the files inside it are copied.
			for(Path p : (Iterable<Path>)files::iterator) {
				Path to=Paths.get(FOLDER, from.relativize(p).toString());
				if(Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Created even if glober lacks them: the pin test writes its source into businesspins, and
		// the check-in test reads its icon from checkin.
		new File(FOLDER+"img/businesspins").mkdirs();
		new File(FOLDER+"img/profilepic/images/checkin").mkdirs();
	}
	
	/** a picture of coloured vertical bands, equally wide */
	static BufferedImage picture(int w, int h, Color... bands) {
		BufferedImage image=new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=image.createGraphics();
		for(int i=0; i<bands.length; i++) {
			g.setColor(bands[i]);
			// Band i starts at w*i/n and is w/n+1 wide, overlapping its neighbour by one pixel so
			// integer division leaves no gap; for w=100 and n=4 the bands start at 0, 25, 50 and
			// 75 and are each 26 wide.
			g.fillRect(w*i/bands.length, 0, w/bands.length+1, h);
		}
		g.dispose();
		return image;
	}
	
	static String save(BufferedImage image, File file) throws Exception {
		ImageIO.write(image, "PNG", file);
		return file.getPath();
	}
	
	/**
	 * Puts the file in the temporary folder and returns its path as the string the utils calls
	 * take.
	 */
	String save(BufferedImage image, String name) throws Exception {
		return save(image, new File(temp.getRoot(), name));
	}
	
	static BufferedImage read(String path) throws Exception {
		return ImageIO.read(new File(path));
	}
	
	@Test
	public void createFrameDrawsARoundedPictureOnTheFrame() throws Exception {
		String saved=temp.getRoot()+"/framed.png";
		utils.CreateFrame(save(picture(300, 300, Color.RED), "top.png"), saved);
		BufferedImage frame=read(FOLDER+"appfiles/framebase2.png"), result=read(saved);
		assertEquals(frame.getWidth(), result.getWidth());
		assertEquals(frame.getHeight(), result.getHeight());
		// The asserted points are the centre and last column of a W×H box whose top-left is
		// (17,7), which should be red; its corner should not be red, because it is rounded, and
		// neither should the column just past the right edge.
		assertEquals(RED, result.getRGB(17+Global.FRAME_PIC_W/2, 7+Global.FRAME_PIC_H/2));
		assertEquals(RED, result.getRGB(17+Global.FRAME_PIC_W-1, 7+Global.FRAME_PIC_H/2));
		assertNotEquals(RED, result.getRGB(17, 7));
		assertNotEquals(RED, result.getRGB(17+Global.FRAME_PIC_W, 7+Global.FRAME_PIC_H/2));
	}
	
	@Test
	public void createBusinessImageDrawsThePinAndStaysInItsFolder() throws Exception {
		save(picture(40, 40, Color.BLUE), new File(FOLDER+"img/businesspins/pin_test.png"));
		utils.CreateBusinessImage("pin_test.png");
		BufferedImage result=read(FOLDER+"img/businesspic/pin_test.png");
		// The points (246,140) and (285,179) lie 39 apart, the extent of the 40-pixel pin, while
		// column 245 lies just left of it.
		assertEquals(BLUE, result.getRGB(246, 140));
		assertEquals(BLUE, result.getRGB(285, 179));
		assertNotEquals(BLUE, result.getRGB(245, 140));
		
		// The second half passes a name containing "..". It expects x.png to keep its 40-pixel
		// width and an exception line to be logged; the log length is read before the call so that
		// only new text is searched.
		File outside=new File(FOLDER+"img/x.png"), log=new File(FOLDER+"appfiles/servletlog.txt");
		save(picture(40, 40, Color.BLUE), outside);
		long logged=log.length();
		utils.CreateBusinessImage("../x.png");
		assertEquals(40, read(outside.getPath()).getWidth());
		assertTrue(new String(Files.readAllBytes(log.toPath())).substring((int)logged)
				.contains("exception CreateBusinessImage"));
	}
	
	@Test
	public void createCheckinIconPutsTheUserOverThePlace() throws Exception {
		// The place is given as a file: URL string, while the user picture is given as a plain
		// path.
		String place=new File(save(picture(Global.FRAME_PIC_W*2, Global.FRAME_PIC_H*2, Color.GREEN), "place.png"))
				.toURI().toURL().toString();
		String name=utils.CreateCheckinIcon(save(picture(30, 30, Color.BLUE), "user.png"), place);
		assertTrue(name.startsWith("cin") && name.endsWith(".png"));
		BufferedImage icon=read(FOLDER+"img/profilepic/images/checkin/"+name);
		assertEquals(Global.FRAME_PIC_W, icon.getWidth());
		assertEquals(Global.FRAME_PIC_H, icon.getHeight());
		// The icon is expected at W×H, with the green place showing at the bottom left and the
		// blue user covering from (W/3,H/3) to near the bottom-right corner.
		assertEquals(GREEN, icon.getRGB(Global.FRAME_PIC_W/3-1, Global.FRAME_PIC_H-1));
		assertEquals(BLUE, icon.getRGB(Global.FRAME_PIC_W/3, Global.FRAME_PIC_H/3));
		assertEquals(BLUE, icon.getRGB(Global.FRAME_PIC_W-3, Global.FRAME_PIC_H-3));
		
		// An unreadable place URL is expected to yield null.
		assertNull(utils.CreateCheckinIcon(temp.getRoot()+"/user.png", "file:/no/such/picture.png"));
	}
	
	@Test
	public void resizeCropAndRoundCorners() throws Exception {
		// In the 100×50 picture the middle half is green. resize(40,40) is expected to keep the
		// 2:1 ratio at height 40, giving 80×40.
		BufferedImage bands=picture(100, 50, Color.RED, Color.GREEN, Color.GREEN, Color.BLUE);
		BufferedImage resized=utils.resize(40, 40, bands);
		assertEquals(80, resized.getWidth());
		assertEquals(40, resized.getHeight());
		
		BufferedImage cropped=utils.CropResizeImg(bands, 40, 40);
		String origin=save(bands, "bands.png"), croppedFile=temp.getRoot()+"/cropped.png";
		utils.CropResizeImg(origin, croppedFile, 40, 40);
		// The in-memory and file variants of CropResizeImg get the same checks: 40×40 with green
		// at both edge columns, so the crop comes from the middle.
		for(BufferedImage image : new BufferedImage[] {cropped, read(croppedFile)}) {
			assertEquals(40, image.getWidth());
			assertEquals(40, image.getHeight());
			assertEquals(GREEN, image.getRGB(0, 20));
			assertEquals(GREEN, image.getRGB(39, 20));
		}
		
		// The file variant CropResize is expected only to scale, so the width stays 80.
		utils.CropResize(origin, temp.getRoot()+"/resized.png", 40, 40);
		assertEquals(80, read(temp.getRoot()+"/resized.png").getWidth());
		
		BufferedImage rounded=utils.makeRoundedCorner(picture(20, 20, Color.RED), 10);
		// Shifting right by 24 bits leaves the alpha byte, expected to be zero at the rounded
		// corner.
		assertEquals(0, rounded.getRGB(0, 0)>>>24);
		assertEquals(RED, rounded.getRGB(10, 10));
	}
	
	@Test
	public void overlayImages() throws Exception {
		String saved=temp.getRoot()+"/overlay.png";
		// The 34×34 top picture is expected at offset (1,1), covering up to (34,34), over the red
		// 40×58 bottom picture.
		utils.OverlayImages(save(picture(40, 58, Color.RED), "bottom.png"), save(picture(34, 34, Color.BLUE), "top.png"),
				saved, 40, 40);
		BufferedImage result=read(saved);
		assertEquals(RED, result.getRGB(0, 0));
		assertEquals(BLUE, result.getRGB(1, 1));
		assertEquals(BLUE, result.getRGB(34, 34));
		assertEquals(RED, result.getRGB(35, 35));
		
		// A top picture wider than the bottom one is expected to give null.
		assertNull(utils.OverlayImagesFunct(picture(10, 10, Color.RED), picture(20, 5, Color.BLUE)));
	}
	
	@Test
	public void saveImageFromUrlAndBase64() throws Exception {
		File origin=new File(save(picture(10, 10, Color.RED), "origin.png"));
		byte[] bytes=Files.readAllBytes(origin.toPath());
		File fromUrl=new File(temp.getRoot(), "url.png"), fromBase64=new File(temp.getRoot(), "base64.png");
		// Both savers must reproduce the source bytes exactly.
		utils.SaveImageFromUrl(origin.toURI().toURL().toString(), fromUrl.getPath());
		assertArrayEquals(bytes, Files.readAllBytes(fromUrl.toPath()));
		String base64=Base64.getEncoder().encodeToString(bytes);
		assertTrue(utils.SaveImageFromBase64(base64, fromBase64.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(fromBase64.toPath()));
		// A target in a missing folder is expected to give false.
		assertFalse(utils.SaveImageFromBase64(base64, temp.getRoot()+"/no/such/folder.png"));
	}
	
	@Test
	public void writeLogAppendsALine() throws Exception {
		// A random message means the pattern can only match this run's entry in a log that keeps
		// growing.
		String message=utils.RandomString("message");
		utils.WriteLog(message, "a type", "a command");
		String log=new String(Files.readAllBytes(Paths.get(FOLDER+"appfiles/servletlog.txt")));
		// (?s) lets .* run across earlier entries' newlines; the entry is a timestamp and the
		// message, then type and cmd on their own lines.
		assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - message: "+message
				+"\n \t---- type: a type\n\t ----- cmd: a command\n.*"));
	}
}
