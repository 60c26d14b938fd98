package ai.truce.remote;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int bar = 0x7f020000;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_note = 0x7f040000;
		public static int splash = 0x7f04000e;
		public static int splash_none = 0x7f04000f;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f080000;
	}

	public static final class string {
		private string() {}

		public static int access_description = 0x7f090000;
		public static int app_name = 0x7f090001;
		public static int asset_statements = 0x7f090002;
		public static int host = 0x7f090007;
		public static int launch_url = 0x7f090008;
	}

	public static final class style {
		private style() {}

		public static int Truce = 0x7f0a0005;
	}

	public static final class xml {
		private xml() {}

		public static int filepaths = 0x7f0c0000;
		public static int truce_access = 0x7f0c0002;
	}
}
